/*
 * End-to-end flows under Robolectric. Each test restarts the IdentificationServer from
 * ReplacementServer, grants the camera permission, and launches ExampleHostActivity and the SDK
 * through FlowDriver. It taps through screens while FlowDriver runs the main looper, then checks
 * what the server session recorded and what the host's listener received. An issuing country in
 * the settings skips the agreement, the token picks how the server behaves, and the row tapped in
 * the document list picks the document type.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import app.agreement.model.InitialAgreementDataModel;
import app.network.ReplacementServer;
import app.state.AgreementStateHolder;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings;
import com.gallazaSdk.R;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings;
import com.gallaza.gallazaSdk.helpers.enums.AuthentificationResult;
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel;
import com.gallaza.idenfysdk.core.networking.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.IdentificationServer;

/**
 * Native graphics make views really draw, which the PNG written in the retake test depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {
    private IdentificationServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test gives every token a new session, so uploads, countries and
        // attempts start anew.
        server = ReplacementServer.restart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @org.junit.After
    public void tearDown() {
        FlowDriver.closeAll();
    }

    /**
     * ExampleHostActivity.onCreate reads this extra as the auth token for the SDK.
     */
    static Intent hostIntent(String token) {
        return new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class).putExtra(ExampleHostActivity.TOKEN_EXTRA, token);
    }

    /** Taps the row of the given document type in the activity's list. */
    static void pickDocument(FlowDriver flow, int row) {
        RecyclerView list = flow.activity().findViewById(R.id.documentsRecyclerView);
        // Waits until the adapter is set and at least row + 1 children exist, since rows can only
        // be clicked once laid out. Rows count from zero in the order shown.
        FlowDriver.waitFor("the document list", () -> list.getAdapter() != null && list.getChildCount() > row);
        list.getChildAt(row).performClick();
    }

    /** Takes the photo on the camera screen shown and accepts it on its result screen. */
    static void photographStep(FlowDriver flow, String cameraTag, String resultTag) {
        // The order matters: the camera fragment must show, then its capture button, before the
        // click. The result fragment's next button then accepts the photo and moves on.
        flow.waitForScreen(cameraTag);
        FlowDriver.waitFor("the camera to run", () -> flow.activity().findViewById(R.id.takePictureButton).isShown());
        flow.click(R.id.takePictureButton);
        flow.waitForScreen(resultTag);
        flow.click(R.id.nextButton);
    }

    @Test
    public void idCardFlowUploadsEachStepAndReturnsTheResult() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        // Restarting with an issuing country skips the agreement screen, as SettingsTest checks,
        // so the document list comes up first.
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt").build());
        pickDocument(flow, 0);
        // Row 0 is the ID card for this token: two document photos and one face photo, which the
        // server counts as three uploads.
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        photographStep(flow, "FACE_CAMERA_SESSION_FRAGMENT", "FACE_CAMERA_RESULT_FRAGMENT");
        flow.waitForScreen("AuthenticationFragment");
        flow.returnToHost();

        // The session recorded under the token holds the type, country and uploads sent during the
        // flow.
        IdentificationServer.Session session = server.session("demo-token");
        assertEquals("ID_CARD", session.documentType);
        assertEquals("lt", session.country);
        assertEquals(3, session.uploads.size());
        List<String> received = flow.host.received;
        // The listener is expected to hear that processing completed before it gets the result.
        assertEquals(List.of("process completed", "result APPROVED"), received);
    }

    /** Answers the dialog shown with its Yes button, which the SDK puts on the negative side. */
    static void answerYes() {
        // The dialog is taken as the most recent one Robolectric saw, so it must be the one just
        // raised.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void retakeOnTheDocumentResultLeavesNoRecycledPhotoOnScreen() throws Exception {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt").build());
        pickDocument(flow, 0);
        flow.waitForScreen("DocumentsCameraSessionFragment");
        FlowDriver.waitFor("the camera to run", () -> flow.activity().findViewById(R.id.takePictureButton).isShown());
        flow.click(R.id.takePictureButton);
        flow.waitForScreen("DOCUMENT_PHOTO_RESULT_FRAGMENT");
        // No assertion follows: the test passes only if drawing the window after the retake tap
        // doesn't throw, which Android does when a recycled bitmap is drawn.
        flow.activity().findViewById(R.id.recreateButton).performClick();
        FlowDriver.savePng(flow.activity(), java.io.File.createTempFile("retake", ".png").getPath());
    }

    @Test
    public void unknownTokenEndsInAnErrorForTheHost() {
        // The server doesn't know this token, so without any taps the SDK finishes with an error
        // that the host receives.
        FlowDriver flow = new FlowDriver(hostIntent("stolen-token"));
        flow.returnToHost();
        assertEquals(List.of("error AUTH_TOKEN_INVALID"), flow.host.received);
    }

    @Test
    public void agreementSearchesCountriesAndStartSendsTheChosenOne() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.waitForScreen("InitialAgreementFragment");
        // The arrow follows whether a country may be chosen.
        InitialAgreementDataModel state = AgreementStateHolder.INSTANCE.getState().getValue();
        // The same model object is set twice, first with selection disabled and then enabled, so
        // the arrow must follow the latest value.
        state.setCountrySelectionEnabled(false);
        AgreementStateHolder.INSTANCE.getState().setValue(state);
        state.setCountrySelectionEnabled(true);
        AgreementStateHolder.INSTANCE.getState().setValue(state);
        assertTrue(flow.activity().findViewById(R.id.countries_selection_arrow).isShown());
        flow.click(R.id.countries_button_selection);
        FlowDriver.waitFor("the countries dialog", () -> flow.shows("COUNTRIES_SELECTION_DIALOG_FRAGMENT"));
        DialogFragment dialog = (DialogFragment) flow.activity().getSupportFragmentManager().findFragmentByTag("COUNTRIES_SELECTION_DIALOG_FRAGMENT");
        ((SearchView) dialog.getView().findViewById(R.id.countries_search_view)).setQuery("lat", false);
        // The query lat set above is expected to leave exactly one country, whose code LV later
        // reaches the server.
        RecyclerView countries = dialog.getView().findViewById(R.id.countries_recycler_view);
        // The dialog's list is measured and laid out by hand so that its first row exists as a
        // child to click.
        countries.measure(0, 0);
        countries.layout(0, 0, 400, 800);
        assertEquals(1, countries.getAdapter().getItemCount());
        countries.getChildAt(0).performClick();
        FlowDriver.waitFor("the dialog to close", () -> !flow.shows("COUNTRIES_SELECTION_DIALOG_FRAGMENT"));

        // Submitting with both boxes unticked must leave the agreement on screen; the list of
        // screens becomes the failure message.
        flow.click(R.id.submitButton);
        assertTrue(flow.screens().toString(), flow.shows("InitialAgreementFragment"));
        ((CheckBox) flow.activity().findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) flow.activity().findViewById(R.id.checkBox2)).setChecked(true);
        flow.click(R.id.submitButton);

        // The chosen country and the session start are both checked on the server before the
        // agreement is expected to close and the document type prompt to appear.
        FlowDriver.waitFor("the country on the server", () -> "LV".equals(server.session("demo-token").country));
        FlowDriver.waitFor("the session start", () -> server.session("demo-token").started);
        FlowDriver.waitFor("the agreement to close", () -> !flow.shows("InitialAgreementFragment"));
        assertTrue(FlowDriver.visibleTexts(flow.activity()).contains("Select your document type"));
    }

    @Test
    public void backAsksToStartOverOnACameraAndAbortingTheAgreementIsAUserExit() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.waitForScreen("InitialAgreementFragment");
        // Back on the agreement asks for confirmation; answering yes ends the SDK as a user exit
        // with code 1.
        flow.activity().onBackPressed();
        answerYes();
        flow.returnToHost();
        assertEquals(List.of("user exit 1"), flow.host.received);

        FlowDriver camera = new FlowDriver(hostIntent("demo-token"));
        camera.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt").build());
        // Row 1 opens the document camera; back there raises a Start over dialog, which the test
        // leaves open.
        pickDocument(camera, 1);
        camera.waitForScreen("DocumentsCameraSessionFragment");
        camera.activity().onBackPressed();
        AlertDialog startOver = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(startOver.isShowing());
        assertTrue(FlowDriver.visibleTexts(startOver.getWindow().getDecorView()).contains("Start over?"));
    }

    @Test
    public void startActivityForResultAnswersWithTheResultCodeAndExtra() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        // Ends the SDK activity the constructor launched, so its late work doesn't reach the
        // activity launched below.
        FlowDriver.closeAll();
        GallazaController.getInstance().startActivityForResult(flow.host, ExampleHostActivity.REQUEST_CODE,
                new GallazaSettings.GallazaBuilder().withAuthToken("stolen-token").build());
        flow.launchSdk(flow.host);
        FlowDriver.waitFor("the SDK to finish", () -> flow.activity().isFinishing());
        // No host listener is involved on this path: the SDK finishes with ERROR_CODE and puts the
        // error under the ON_ERROR extra, read here straight from the SDK activity.
        assertEquals(GallazaController.ERROR_CODE, shadowOf(flow.activity()).getResultCode());
        com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse error =
                shadowOf(flow.activity()).getResultIntent().getParcelableExtra("ON_ERROR");
        assertEquals("AUTH_TOKEN_INVALID", error.getIdentifier());
    }

    @Test
    public void initializeTellsItsListenerHowTheFlowEnded() {
        List<AuthentificationResult> outcomes = new ArrayList<>();
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        FlowDriver.closeAll();
        // initialize registers the listener together with the settings, and startAutentification
        // then starts the SDK from the host. With an unknown token, the listener gets exactly one
        // ERROR.
        GallazaController.getInstance().initialize(new GallazaSettings.GallazaBuilder().withAuthToken("stolen-token").build(), outcomes::add);
        GallazaController.getInstance().startAutentification(flow.host);
        flow.launchSdk(flow.host);
        FlowDriver.waitFor("the SDK to finish", () -> flow.activity().isFinishing());
        assertEquals(List.of(AuthentificationResult.ERROR), outcomes);
    }

    @Test
    public void hiddenResultsViewStillReachesTheListenerOfStartAuthentication() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        GallazaIdentificationResultsSettings results = new GallazaIdentificationResultsSettings();
        // With the error results view hidden, the error is still expected to reach the host's
        // listener.
        results.setErrorResultsViewVisible(false);
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("stolen-token")
                .withCustomIdentificationResultsSettings(results).build());
        flow.returnToHost();
        assertEquals(List.of("error AUTH_TOKEN_INVALID"), flow.host.received);
    }

    static GallazaSettings inLithuania(String token) {
        return new GallazaSettings.GallazaBuilder().withAuthToken(token).withIssuingCountry("lt").build();
    }

    /** Photographs a passport issued in Lithuania and its holder; the flow then shows processing. */
    static FlowDriver passportUploaded() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.restartWith(inLithuania("demo-token"));
        // Row 1 needs one document photo before the face photo.
        pickDocument(flow, 1);
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        photographStep(flow, "FACE_CAMERA_SESSION_FRAGMENT", "FACE_CAMERA_RESULT_FRAGMENT");
        flow.waitForScreen("AuthenticationFragment");
        return flow;
    }

    @Test
    public void retryReopensTheStepTheServerRefusedAndTheNewResultReturns() {
        FlowDriver flow = passportUploaded();
        // After the session's FRONT upload is replaced, the results screen is expected to offer
        // Try again. btnClose then reopens only the document camera, one photo is retaken, and the
        // server ends with one attempt left.
        server.session("demo-token").uploads.put("FRONT", new byte[]{1, 2, 3});

        FlowDriver.waitFor("the retry offer", () -> FlowDriver.visibleTexts(flow.activity()).contains("Try again"));
        flow.click(R.id.btnClose);
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        flow.waitForScreen("AuthenticationFragment");
        flow.returnToHost();
        assertEquals(List.of("process completed", "result APPROVED"), flow.host.received);
        assertEquals(1, server.session("demo-token").attemptsLeft);
    }

    @Test
    public void noResultIsAskedForInTheBackgroundAndTheHostGetsItAfterTheReturn() {
        FlowDriver flow = passportUploaded();

        // The process lifecycle is driven by hand next to the activity, so the SDK sees the whole
        // app go to the background, not only its activity.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        flow.sdk.pause();
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        flow.sdk.stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Ten seconds of looper time plus four real seconds cover a poll period both in posted
        // work and on the wall clock. After that the result must still be LOADING and the host
        // must have heard nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long until = System.currentTimeMillis() + 4000;
        FlowDriver.waitFor("a poll period in the background", () -> System.currentTimeMillis() > until);
        CameraViewModel viewModel = ViewModelProviders.of(flow.activity()).get(CameraViewModel.class);
        assertEquals(Status.LOADING, viewModel.getAuthResultLiveData().getValue().status);
        assertTrue(flow.host.received.isEmpty());

        // Coming back to the foreground, with activity and process in step, lets the pending
        // result arrive and reach the host.
        flow.sdk.restart();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        flow.sdk.resume();
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        flow.returnToHost();
        assertEquals(List.of("process completed", "result APPROVED"), flow.host.received);
    }

    @Test
    public void livenessPartnerEndsWithTheLivenessErrorWhenTheVendorRefusesItsLicence() {
        // For this token the face capture ends the flow with FACE_LIVENESS_ERROR, and the server
        // records no liveness check.
        FlowDriver flow = new FlowDriver(hostIntent("liveness-token"));
        flow.restartWith(inLithuania("liveness-token"));
        pickDocument(flow, 1);
        photographStep(flow, "DocumentsCameraSessionFragment", "DOCUMENT_PHOTO_RESULT_FRAGMENT");
        flow.waitForScreen("FACE_CAMERA_SESSION_FRAGMENT");
        FlowDriver.waitFor("the camera to run", () -> flow.activity().findViewById(R.id.takePictureButton).isShown());
        flow.click(R.id.takePictureButton);
        flow.returnToHost();
        assertEquals(List.of("error FACE_LIVENESS_ERROR"), flow.host.received);
        assertEquals(null, server.session("liveness-token").livenessCheck);
    }

    @Test
    public void scanningPartnerScansADocumentWithATemplateAndPhotographsOneWithout() {
        FlowDriver flow = new FlowDriver(hostIntent("scanning-token"));
        flow.restartWith(inLithuania("scanning-token"));
        pickDocument(flow, 0);
        // For this token row 0 opens the scanner instead of the document camera. One capture sends
        // a reading for the FRONT side and then the front photo.
        flow.waitForScreen("DocumentScanningFragment");
        FlowDriver.waitFor("the scanner camera", () -> flow.activity().findViewById(R.id.doc_scanning_capture_button).isShown());
        flow.click(R.id.doc_scanning_capture_button);
        FlowDriver.waitFor("the reading on the server", () -> !server.session("scanning-token").documentReadings.isEmpty());
        assertTrue(server.session("scanning-token").documentReadings.get(0).contains("\"documentSide\":\"FRONT\""));
        FlowDriver.waitFor("the front photo", () -> server.session("scanning-token").uploads.containsKey("FRONT"));

        FlowDriver noTemplate = new FlowDriver(hostIntent("scanning-token"));
        noTemplate.restartWith(inLithuania("scanning-token"));
        // Row 2 of the same token has no template and is expected to open the ordinary document
        // camera.
        pickDocument(noTemplate, 2);
        noTemplate.waitForScreen("DocumentsCameraSessionFragment");
    }

    @Test
    public void instructionsShowTheirPagesOnTheDocumentCamera() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt")
                .withUISettings(new com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings.GallazaUIBuilder().withInstructions(true).build()).build());
        pickDocument(flow, 0);
        flow.waitForScreen("DocumentsCameraSessionFragment");
        android.support.v4.view.ViewPager pager = flow.activity().findViewById(R.id.instructionViewPager);
        FlowDriver.waitFor("the instruction pages", () -> pager.getAdapter() != null);
        // With instructions enabled, the document camera is expected to carry four instruction
        // pages, with the ID card one visible.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(FlowDriver.visibleTexts(flow.activity()).contains("Correct ID card photo"));
    }

    @Test
    public void settingsHideTheActionBarAndSetTheLocale() {
        FlowDriver flow = new FlowDriver(hostIntent("demo-token"));
        flow.restartWith(new GallazaSettings.GallazaBuilder().withAuthToken("demo-token").withIssuingCountry("lt")
                .withCustomSelectedLocale("lt")
                .withUISettings(new com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings.GallazaUIBuilder().withAppBarLayoutEnabled(false).build()).build());
        // The locale setting changes the JVM default locale, so the finally block sets it back to
        // English for the tests that follow. The app bar is expected to be gone.
        try {
            assertEquals(android.view.View.GONE, flow.activity().findViewById(R.id.app_bar_layout).getVisibility());
            assertEquals("lt", java.util.Locale.getDefault().getLanguage());
        } finally {
            java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        }
    }
}
