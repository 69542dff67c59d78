/*
 * The host's side of the SDK contract for the flow tests. onCreate starts the SDK through
 * GallazaController.startAuthentication. onActivityResult hands whatever comes back to
 * GallazaController.handleActivityResult, with this activity as listener. Each listener callback
 * appends one short line to received, which the tests compare as a list.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.network.ProcessUploadCompletion;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings;
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * An example host app: it starts the verification with an auth token that the replacement server
 * knows and prints what its listener receives.
 */
public class ExampleHostActivity extends Activity implements GallazaController.AuthenticationListenerNew {
    /**
     * FlowDriver and FlowTest start the SDK from this host with this same request code.
     */
    public static final int REQUEST_CODE = 7;
    public static final String TOKEN_EXTRA = "token";

    /**
     * Entries keep callback order, such as process completed followed by result APPROVED for an
     * approved flow.
     */
    public final List<String> received = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing token extra falls back to demo-token.
        String token = getIntent().getStringExtra(TOKEN_EXTRA);
        GallazaSettings settings = new GallazaSettings.GallazaBuilder()
                .withAuthToken(token != null ? token : "demo-token")
                .build();
        GallazaController.getInstance().startAuthentication(this, REQUEST_CODE, settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and data are forwarded; the result code is not passed on.
        GallazaController.handleActivityResult(requestCode, data, this);
    }

    private void print(String message) {
        received.add(message);
        System.out.println("Example host: " + message);
    }

    @Override
    public void onAuthenticationResult(AuthenticationResultResponse result) {
        print("result " + result.getGallazaIdentificationStatus());
    }

    @Override
    public void onUserExit(ExitCode exitCode) {
        print("user exit " + exitCode.getExitCode());
    }

    @Override
    public void onError(GallazaErrorResponse error) {
        print("error " + error.getIdentifier());
    }

    @Override
    public void onProcessCompleted(ProcessUploadCompletion processUploadCompletion) {
        print("process completed");
    }
}
