/*
 * Reacts to the liveness result of a photo. A successful result whose first value is true lets the
 * fragment proceed after liveness. A false value instead posts a face-liveness error to the camera
 * view model.
 */
package app.camera

import android.arch.lifecycle.Observer
import android.util.Pair

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfyliveness.Result
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallazaSdk.R

internal class LivenessResultObserver(val processor: PhotoProcessor) :
    Observer<Result<Pair<Boolean, String>>> {
    override fun onChanged(livenessResult: Result<Pair<Boolean, String>>?) {
        // Null and non-success results are ignored, so nothing proceeds and no error is posted for
        // them.
        if (livenessResult is Result.Success<Pair<Boolean, String>>) {
            // For a false value, the error is posted only while the fragment still has an
            // activity, since the message text comes from its resources.
            val livenessPassed = livenessResult.data.first
            // in case it finishes
            if (livenessPassed) {
                // process request
                processor.fragment.proceedAfterLiveness()
            } else if (processor.fragment.activity != null) {
                // failure
                processor.fragment.cameraViewModel().postError(
                    GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                            processor.fragment.activity!!.resources
                                .getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)
                        ), true, 1200
                    )
                )
            }
        }
    }
}
