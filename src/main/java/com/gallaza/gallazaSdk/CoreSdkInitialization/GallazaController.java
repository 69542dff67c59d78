/*
 * Process-wide entry point that holds the active GallazaSettings, sets its result-delivery flags,
 * and launches the camera flow through CameraLauncher. Callers either call initialize and then
 * startAutentification, or pass settings straight to startActivityForResult or
 * startAuthentication, which launch for an activity result. Outcomes come back through static
 * fields (error, exit code, upload completion, authentication result). handleActivityResult reads
 * those fields to fire callbacks on an AuthenticationListenerNew. The singleton and these statics
 * are shared by every caller.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import app.camera.CameraLauncher;
import app.network.ProcessUploadCompletion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.ExitCode;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.gallazaSdk.helpers.enums.AuthentificationResult;

public class GallazaController {
    public static final String ON_AUTHENTICATION_RESULT = "ON_AUTHENTICATION_RESULT";

    public static final String ON_USER_EXIT = "ON_USER_EXIT";
    public static final String ON_ERROR = "ON_ERROR";
    public static int AUTHENTICATION_RESULT_CODE = 14579;
    public static int USER_EXIT_CODE = 14580;
    public static int ERROR_CODE = 14581;
    public static int GALLAZA_REQUEST_CODE = 14582;
    /**
     * These outcome slots are read by handleActivityResult, but nothing in this class assigns or
     * clears them, so a value stays in place across flows until other code resets it.
     */
    public static ExitCode exitCode;
    public static GallazaErrorResponse gallazaError;
    public static ProcessUploadCompletion processUploadCompletion;
    public static AuthenticationResultResponse authenticationResultResponse;
    public static boolean isNewWayOfIdentification = true;

    private static GallazaController instance;
    /**
     * Starts as an empty GallazaSettings rather than null, so the null check in
     * startAutentification passes even when initialize was never called.
     */
    private GallazaSettings settings = new GallazaSettings();

    public AuthenticationListener mListener;

    /**
     * Synchronized lazy creation, so concurrent first calls still produce a single instance.
     */
    public static synchronized GallazaController getInstance() {
        if (instance == null) instance = new GallazaController();
        return instance;
    }

    public void initialize(@NonNull GallazaSettings settings, @Nullable AuthenticationListener mListener) {
        this.settings = settings;
        // Defaults the country to "lt" when unset. Because this goes through setIssuingCountry, it
        // also turns off the agreement fragment, so after initialize getSetupAgreementFragment is
        // always false.
        if (this.settings.getIssuingCountry() == null) {
            this.settings.setIssuingCountry("lt");
        }


        this.mListener = mListener;
    }

    public void startAutentification(@NonNull Context context) {
        // The field is non-null from the start, so this throws only if null was stored through
        // initialize or setSettings.
        if (settings == null) {
            throw new IllegalStateException("call GallazaContoller.getInstance().initialize(...) first");
        } else {
            // Clears withStaticListener before launching, so a flag left on by an earlier
            // startAuthentication does not carry into this flow.
            settings.setWithStaticListener(false);
            CameraLauncher.startCamera(context);
        }
    }

    public void startActivityForResult(Activity activity, int requestCode, GallazaSettings settings) {
        // Checks the argument, not the stored field. A valid argument then replaces the stored
        // settings entirely.
        if (settings == null) {
            throw new IllegalStateException("call GallazaContoller.getInstance().initialize(...) first");
        } else {
            this.settings = settings;
            // handleResultsChecking and withActivityResults are set, but withStaticListener keeps
            // whatever value the passed settings already had.
            this.settings.setHandleResultsChecking(false);
            this.settings.setWithActivityResults(true);
            CameraLauncher.startCameraForResult(activity, requestCode);
        }
    }

    public void startAuthentication(Activity activity, int requestCode, GallazaSettings settings) {
        // The argument is stored before the null check, so a null argument both replaces the
        // stored settings with null and throws.
        this.settings = settings;
        if (this.settings == null) {
            throw new IllegalStateException("create GallazaSettings first");
        } else {
            isNewWayOfIdentification = true;
            // A new flow starts without the outcome of the last one, which handleActivityResult
            // would report again.
            exitCode = null;
            gallazaError = null;
            processUploadCompletion = null;
            authenticationResultResponse = null;
            this.settings.setHandleResultsChecking(false);
            this.settings.setWithStaticListener(true);
            CameraLauncher.startCameraForResult(activity, requestCode);
        }
    }

    /**
     * Fires callbacks in the order error, process completion, exit, result; several can fire in
     * one call, and requestCode and data are not read. Example: with only processUploadCompletion
     * set, onProcessCompleted fires and then onUserExit with new ExitCode(-1). With only exitCode
     * set, onUserExit(exitCode) fires.
     */
    public static void handleActivityResult(int requestCode, Intent data, AuthenticationListenerNew authListener) {
        if (gallazaError != null) {
            authListener.onError(gallazaError);

        }

        if (processUploadCompletion != null) {
            authListener.onProcessCompleted(processUploadCompletion);

        }

        // An exit callback fires only when there is neither an error nor an authentication result.
        // The -1 code stands in when exitCode is also null.
        if (exitCode == null && gallazaError == null && authenticationResultResponse == null) {
            authListener.onUserExit(new ExitCode(-1));
        } else if (gallazaError == null && authenticationResultResponse == null) {
            authListener.onUserExit(exitCode);
        }

        if (authenticationResultResponse != null) {
            authListener.onAuthenticationResult(authenticationResultResponse);
        }
    }


    public void setSettings(@NonNull GallazaSettings settings) {
        this.settings = settings;
    }

    public GallazaSettings getSettings() {
        return settings;
    }

    public interface AuthenticationListener {
        void onAutentification(AuthentificationResult authentification);
    }

    /**
     * Every method except onAuthenticationResult has an empty default, so an implementer only has
     * to supply the result callback.
     */
    public interface AuthenticationListenerNew {
        void onAuthenticationResult(AuthenticationResultResponse authenticationResultResponse);

        default void onUserExit(ExitCode exitCode) {
        }

        default void onError(GallazaErrorResponse error) {
        }

        default void onProcessCompleted(ProcessUploadCompletion processUploadCompletion) {
        }
    }
}
