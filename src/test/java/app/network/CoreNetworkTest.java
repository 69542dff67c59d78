/*
 * Tests the network layer against a replacement identification server that is restarted for each
 * test. A known token starts a session, and an unknown one gets HTTP 401, whose identifier
 * ErrorsHelper turns into text. Identifiers without their own text map to general messages.
 * retryWhenError resubscribes after IO failures, and after HTTP errors only when its last flag is
 * true, up to a retry limit. VigenereCipher is checked on printable, non-printable and empty-key
 * input.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper;
import com.gallaza.idenfysdk.core.extensions.rxextensions.RxExtensionsKt;
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest;
import com.gallaza.idenfysdk.core.security.VigenereCipher;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import app.di.ApiServiceProvider;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;
import server.IdentificationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreNetworkTest {

    @Test
    public void knownTokenStartsASessionAndAnUnknownOneIsRefused() throws Exception {
        // A fresh server for this test, so sessions from other tests do not count here.
        IdentificationServer server = ReplacementServer.restart();
        ApiService api = ApiServiceProvider.instance.getCore();

        // blockingFirst waits for the reply and rethrows any failure, so a refused start fails the
        // test at this line.
        api.startSession(new AuthTokenRequest("demo-token")).blockingFirst();
        assertTrue(server.session("demo-token").started);

        // Only HttpException is caught: any other failure escapes and fails the test, and an
        // accepted token reaches the AssertionError.
        try {
            api.startSession(new AuthTokenRequest("stolen-token")).blockingFirst();
            throw new AssertionError("an unknown token was accepted");
        } catch (HttpException refused) {
            assertEquals(401, refused.code());
            // The error body is parsed into GallazaErrorResponse so that its identifier can be
            // mapped to a message.
            GallazaErrorResponse body = new Gson().fromJson(refused.response().errorBody().string(), GallazaErrorResponse.class);
            Context context = RuntimeEnvironment.getApplication();
            assertEquals("The verification link is not valid.", ErrorsHelper.getErrrorMessageFromIdentifier(context, body.getIdentifier()));
        }
    }

    @Test
    public void errorIdentifiersWithoutTheirOwnTextGetTheGeneralMessage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(com.gallazaSdk.R.string.gallaza_error_gallaza_server_error),
                ErrorsHelper.getErrrorMessageFromIdentifier(context, ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER));
        assertEquals(context.getString(com.gallazaSdk.R.string.gallaza_error_unknown),
                ErrorsHelper.getErrrorMessageFromIdentifier(context, "SOMETHING_NEW"));
    }

    /**
     * defer runs the lambda again on each subscription, so every retry adds one call: calls up to
     * the failures count get the error and later calls get "ok"; with failures at 2, calls 1 and 2
     * fail and call 3 succeeds.
     */
    private static Observable<String> failing(AtomicInteger calls, int failures, Exception error) {
        return Observable.defer(() -> calls.incrementAndGet() <= failures ? Observable.<String>error(error) : Observable.just("ok"));
    }

    @Test
    public void retryTakesNetworkFailuresAndHttpErrorsOnlyWhenAsked() {
        AtomicInteger calls = new AtomicInteger();
        // Two IO failures and then success within a limit of 5, so the third call returns "ok".
        assertEquals("ok", RxExtensionsKt.retryWhenError(failing(calls, 2, new IOException("offline")), 5, 0L, false).blockingFirst());
        assertEquals(3, calls.get());

        // A 500 response with an empty JSON body; with the last flag false it must fail on the
        // first call, with no retry.
        HttpException http = new HttpException(Response.error(500, ResponseBody.create(MediaType.parse("application/json"), "{}")));
        calls.set(0);
        try {
            RxExtensionsKt.retryWhenError(failing(calls, 1, http), 5, 0L, false).blockingFirst();
            throw new AssertionError("an HTTP error was retried");
        } catch (HttpException expected) {
            assertEquals(1, calls.get());
        }
        calls.set(0);
        // With the flag true, the same single HTTP failure is retried and the second call
        // succeeds.
        assertEquals("ok", RxExtensionsKt.retryWhenError(failing(calls, 1, http), 5, 0L, true).blockingFirst());

        calls.set(0);
        try {
            // Ten failures against a limit of 2: the first call plus two retries make three calls,
            // then the error surfaces, wrapped by blockingFirst in a RuntimeException.
            RxExtensionsKt.retryWhenError(failing(calls, 10, new IOException("offline")), 2, 0L, true).blockingFirst();
            throw new AssertionError("retried past its limit");
        } catch (RuntimeException expected) {
            assertEquals(3, calls.get());
        }
    }

    @Test
    public void cipherShiftsPrintableCharactersByTheRepeatingKey() {
        // Key "!" is code 33, one above space, so every character shifts by one: A becomes B, b
        // becomes c, c becomes d.
        assertEquals("Bcd", VigenereCipher.encrypt("Abc", "!"));
        // Key "! " alternates shifts of 1 and 0, so "~" at index 1 stays as it is, while A at
        // index 0 and c at index 2 each move up one.
        assertEquals("B~d", VigenereCipher.encrypt("A~c", "! "));
        // The range holds 95 characters from space to "~", so shifting "~" by one wraps it round
        // to space.
        assertEquals(" ", VigenereCipher.encrypt("~", "!"));
        // Characters outside space to "~", such as a non-ASCII letter or a newline, pass through
        // unchanged.
        assertEquals("ą\n", VigenereCipher.encrypt("ą\n", "key"));
        // An empty key returns the input unchanged.
        assertEquals("{\"a\"}", VigenereCipher.encrypt("{\"a\"}", ""));
    }
}
