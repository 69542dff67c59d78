package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import app.network.ReplacementServer;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings;
import com.gallazaSdk.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.IdentificationServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {
    private IdentificationServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.restart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    static Intent hostIntent(String token) {
        return new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class).putExtra(ExampleHostActivity.TOKEN_EXTRA, token);
    }

    /** Taps the row of the given document type in the activity's list. */
    static void pickDocument(FlowDriver flow, int row) {
        RecyclerView list = flow.activity().findViewById(R.id.documentsRecyclerView);
        FlowDriver.waitFor("the document list", () -> list.getAdapter() != null && list.getChildCount() > row);
        list.getChildAt(row).performClick();
    }

    /** Takes the photo on the camera screen shown and accepts it on its result screen. */
    static void photographStep(FlowDriver flow, String cameraTag, String resultTag) {
        flow.waitForScreen(cameraTag);
        FlowDriver.waitFor("the camera to run", () -> flow.activity().findViewById(R.id.takePictureButton).isShown());
        flow.click(R.id.takePictureButton);
        flow.waitForScreen(resultTag);
        flow.click(R.id.nextButton);
    }

    @Test
    public void idCardFlowUploadsEachStepAndReturnsTheResult() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt").build());
        pickDocument(flow, 0);
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        photographStep(flow, "FACE_CAMERA_SESSION_FRAGMENT", "FACE_CAMERA_RESULT_FRAGMENT");
        flow.waitForScreen("AuthenticationFragment");
        flow.returnToHost();

        IdentificationServer.Session session = server.session("demo-token");
        assertEquals("ID_CARD", session.documentType);
        assertEquals("lt", session.country);
        assertEquals(3, session.uploads.size());
        List<String> received = flow.host.received;
        assertEquals(List.of("process completed", "result APPROVED"), received);
    }
}
