/*
 * Reacts to liveness events on the camera fragment, and logs each one when SDK logging is FULL. A
 * retry shows the liveness mask, restarts zoom after one second, and marks liveness as not
 * running. The not-initialized state shows the mask and posts the face liveness error. The error
 * state hides the mask, restarts the camera, and marks liveness as not running. Any other event is
 * ignored.
 */
package app.document.camera

import android.arch.lifecycle.Observer
import android.util.Log
import android.view.View
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.liveness.events.LivenessErrorState
import com.gallaza.gallazaSdk.liveness.events.LivenessEvent
import com.gallaza.gallazaSdk.liveness.events.LivenessNotInitializedState
import com.gallaza.gallazaSdk.liveness.events.LivenessRetryState
import com.gallaza.gallazaSdk.liveness.events.LivenessState
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallazaSdk.R

internal class LivenessEventObserver(private val fragment: CameraSessionFragment) : Observer<LivenessEvent> {
    override fun onChanged(it: LivenessEvent?) {
        it?.let { livenessUiState ->
            if (GallazaController.getInstance().settings != null && GallazaController.getInstance().settings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {
                // The event is logged through its string form, so the detail depends on its
                // toString.
                Log.d(GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging, "liveness UI state: $livenessUiState")
            }

            when (livenessUiState) {
                is LivenessRetryState -> {

                    fragment.liveness_mask_preview.visibility = View.VISIBLE
                    // The one-second delay means the fragment may have lost its activity by then,
                    // so zoom is restarted only if it still has one.
                    fragment.mainHandler.postDelayed({
                        if (fragment.activity != null) {
                            fragment.livenessesViewModel.initializeZoom(fragment.activity, true)
                        }
                    }, 1000)
                    // Setting value directly needs the main thread, where LiveData observers such
                    // as this one run.
                    fragment.livenessesViewModel.statusLiveData.value = LivenessState(
                        isLivenessRunning = false,
                        image = null,
                        false
                    )
                }

                is LivenessNotInitializedState -> {
                    fragment.liveness_mask_preview.visibility = View.VISIBLE
                    // This state leaves statusLiveData unchanged, unlike the retry and error
                    // states.
                    fragment.cameraViewModel.postError(GallazaError(GallazaErrorResponse(
                        ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                        fragment.activity!!.resources.getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)
                    ), true, 1200))
                }

                is LivenessErrorState -> {
                    // Only this state hides the mask, letting the restarted camera preview show.
                    fragment.liveness_mask_preview.visibility = View.GONE
                    fragment.startCamera()

                    fragment.livenessesViewModel.statusLiveData.value = LivenessState(
                        isLivenessRunning = false,
                        image = null,
                        false
                    )
                }

                else -> {}
            }
        }
    }
}
