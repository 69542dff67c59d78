/*
 * Drives GallazaSessionRepository and BackgroundUploadingInteractor under Robolectric against a
 * fresh replacement server for each test. setUp builds the repository from
 * BackgroundUploadingModule, resets its state, creates its session triggers, sets the token,
 * records every non-null error message, and waits until the server marks the session started. Each
 * test then sets up its own steps and waits with FlowDriver.waitFor until the server shows the
 * result: a streamed photo, a zipped recording, or a liveness check. The last test instead checks
 * the order of the error identifiers collected from the repository.
 */
package app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.lifecycle.Observer;
import android.graphics.Bitmap;
import android.util.Base64;

import app.di.BackgroundUploadingModule;
import app.network.ReplacementServer;
import app.upload.photo.BackgroundUploadingInteractor;
import com.gallaza.idenfyliveness.LivenessCheck;
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper;

import example.FlowDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepositoryTest {
    private IdentificationServer server;
    private GallazaSessionRepository repository;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Filled by the observer in setUp in arrival order; serverErrorsBecomeIdentifiers compares it
     * as an ordered list.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.restart();
        Application application = RuntimeEnvironment.getApplication();
        repository = new BackgroundUploadingModule(application, app.di.ApiServiceProvider.instance).createBackgroundUploader();
        repository.resetState();
        repository.createSessionTriggers();
        repository.setAuthToken("demo-token");
        // observeForever needs no lifecycle owner; null values are skipped so that only real
        // messages are counted.
        repository.getErrorMessages().observeForever(error -> {
            if (error != null) errors.add(error);
        });
        repository.startSession("demo-token", disposables);
        // Each test begins only after the server has recorded the session as started.
        FlowDriver.waitFor("the session", () -> server.session("demo-token").started);
    }

    /**
     * Encodes a real 8x8 JPEG in base64, so the bytes that reach the server can pass
     * IdentificationServer.isImage.
     */
    private static String jpegBase64() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void refusedPhotoUploadFallsBackToStreamingThePhoto() throws Exception {
        // Step triggers for FRONT are set before the upload starts.
        repository.initStepTriggers(List.of("FRONT"));
        LinkedHashMap<String, RequestBody> fields = new LinkedHashMap<>();
        fields.put("key", RequestBody.create(MediaType.parse("text/plain"), "upload/demo-token/FRONT"));
        // The temp file is empty and, as the test name says, the presigned upload is refused; the
        // test passes only when a FRONT upload reaches the server through streaming of the base64
        // photo.
        repository.uploadToS3(disposables, server.getBaseUrl() + "upload/demo-token/FRONT", fields, List.of("FRONT"),
                java.io.File.createTempFile("front", ".png"), jpegBase64(), "FRONT");
        FlowDriver.waitFor("the streamed photo", () -> server.session("demo-token").uploads.containsKey("FRONT"));
        // isImage confirms that the stored FRONT bytes form an image, which the empty temp file
        // cannot.
        assertTrue(IdentificationServer.isImage(server.session("demo-token").uploads.get("FRONT")));
    }

    @Test
    public void stepRecordingIsZippedAndUploadedBehindThePresignedUrl() throws Exception {
        BackgroundUploadingInteractor recorder = new BackgroundUploadingModule(RuntimeEnvironment.getApplication(), app.di.ApiServiceProvider.instance)
                .createBackgroundUploadingInteractor(disposables);
        // Three one-byte frames for FRONT, which the assertion below expects as three zip entries.
        for (int frame = 0; frame < 3; frame++) {
            recorder.addPhoto(new byte[]{(byte) frame}, "FRONT");
        }
        // The step is zipped before startUpload sends it for the same step name.
        recorder.zipAndSaveStep("FRONT");
        recorder.startUpload(disposables, "demo-token", "FRONT");
        FlowDriver.waitFor("the recording", () -> server.session("demo-token").recordings.containsKey("FRONT"));

        int entries = 0;
        // Counts the entries by walking the zip stream; their contents are not compared.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.session("demo-token").recordings.get("FRONT")))) {
            while (zip.getNextEntry() != null) entries++;
        }
        assertEquals(3, entries);
    }

    @Test
    public void recordingThatCannotBeWrittenIsNotKept() {
        BackgroundUploadingInteractor recorder = new BackgroundUploadingModule(RuntimeEnvironment.getApplication(), app.di.ApiServiceProvider.instance)
                .createBackgroundUploadingInteractor(disposables);
        // A directory already at BACK.zip in the cache folder means the archive cannot be written
        // there, so zipPhotos must return null.
        new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "BACK.zip").mkdirs();
        assertNull(recorder.zipPhotos(List.of(new byte[]{1}), "BACK", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void livenessCheckGoesToTheServerOnceTheFacePhotoIsIn() {
        repository.initStepTriggers(List.of("FACE"));
        // The liveness observer is registered before FACE is streamed, so that the streamed face
        // photo can set off the request the wait below checks.
        repository.observeFacePhoto(new LivenessCheck("demo-token", "session-1", "bWFw", new ArrayList<>(List.of("aW1n"))), disposables);
        repository.streamPhoto(disposables, List.of("FACE"), jpegBase64(), "FACE");
        FlowDriver.waitFor("the liveness check", () -> server.session("demo-token").livenessCheck != null);
        // The session id given to LivenessCheck must reach the server unchanged.
        assertEquals("session-1", server.session("demo-token").livenessCheck.get("sessionId").getAsString());
    }

    @Test
    public void serverErrorsBecomeIdentifiers() {
        // A 503 with a plain-text body becomes the server-error identifier.
        repository.handleErrorResponse(503, ResponseBody.create(MediaType.parse("text/plain"), "down"));
        // Waiting for each error before sending the next fixes the order of the list.
        FlowDriver.waitFor("the first error", () -> errors.size() == 1);
        // A JSON body carrying an identifier passes that identifier through unchanged.
        repository.handleErrorResponse(409, ResponseBody.create(MediaType.parse("application/json"), "{\"identifier\":\"SESSION_NOT_STARTED\"}"));
        FlowDriver.waitFor("the second error", () -> errors.size() == 2);
        // A 400 whose body is not JSON becomes the malformed-JSON identifier.
        repository.handleErrorResponse(400, ResponseBody.create(MediaType.parse("text/plain"), "<html>"));
        FlowDriver.waitFor("the third error", () -> errors.size() == 3);
        assertEquals(List.of(ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER, "SESSION_NOT_STARTED", ErrorsHelper.MALFORMED_JSON_IDENTIFIER), errors);
    }
}
