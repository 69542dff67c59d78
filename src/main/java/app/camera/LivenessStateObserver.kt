/*
 * Drives the liveness overlay and the liveness request from the liveness view model's UI state. An
 * in-progress state shows the overlay, schedules a LivenessDelayedRunnable on the UI handler to
 * ask for the next step after 1000 ms, and resets the request. A failed state shows the overlay
 * and posts a face-liveness error. A completed state hides the overlay, resets liveness on the
 * fragment and resets the request. Other states are only logged, and only when full logging is on.
 */
package app.camera

import android.arch.lifecycle.Observer
import android.util.Log
import android.view.View

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.liveness.state.LivenessCompleted
import com.gallaza.gallazaSdk.liveness.state.LivenessFailed
import com.gallaza.gallazaSdk.liveness.state.LivenessInProgress
import com.gallaza.gallazaSdk.liveness.state.LivenessRequest
import com.gallaza.gallazaSdk.liveness.state.LivenessUiState
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallazaSdk.R

/**
 * Observer for handling different state while capturing person photo
 */
internal class LivenessStateObserver(val fragment: CaptureFragment) : Observer<LivenessUiState> {
    override fun onChanged(livenessState: LivenessUiState?) {
        // A null state does nothing at all, not even logging.
        livenessState?.let {
            // The settings null check comes first so the second read of settings cannot
            // dereference null; logging happens only at the FULL level.
            if (GallazaController.getInstance().settings != null &&
                GallazaController.getInstance().settings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL
            ) {
                Log.d(
                    GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                    "liveness UI state: $livenessState"
                )
            }

            if (it is LivenessInProgress) {
                fragment.livenessOverlay.visibility = View.VISIBLE
                // ask the liveness view model again after a delay
                val delay : Long = 1000
                // The runnable checks for an activity itself when it fires, because the fragment
                // may have lost it during the second of delay.
                fragment.uiHandler.postDelayed(LivenessDelayedRunnable(this), delay)
                // The request is cleared right away, while the next step is asked for later by the
                // delayed runnable.
                fragment.livenessViewModel().livenessRequest().setValue(LivenessRequest(false, null, false))
            } else if (it is LivenessFailed) {
                // user gets the liveness error
                fragment.livenessOverlay.visibility = View.VISIBLE
                // The true flag and 1200 are passed the same way as in the failure error posted by
                // LivenessResultObserver.
                fragment.cameraViewModel().postError(
                    GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                            fragment.activity!!.resources
                                .getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)
                        ), true, 1200
                    )
                )
            } else if (it is LivenessCompleted) {
                // in case it finishes
                fragment.livenessOverlay.visibility = View.GONE
                // On completion both the fragment's liveness state and the view model's request
                // are reset, so a later attempt starts from a cleared request.
                fragment.resetLiveness()
                // reset liveness state
                fragment.livenessViewModel().livenessRequest().setValue(LivenessRequest(false, null, false))
            }
        }
    }
}
