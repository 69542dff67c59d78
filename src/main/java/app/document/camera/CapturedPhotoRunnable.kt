/*
 * Processes one captured photo on the camera fragment. The photo is cropped to the fragment's crop
 * rectangle, using the camera view size and the preview ratio. In a retake, the bitmap is stored
 * on the view model, and the liveness result decides between showing the liveness mask and posting
 * the face liveness error. Otherwise, if the partner has zoom liveness on, an error saying the
 * liveness SDK is not integrated is posted. If not, the frame goes to the view model and face
 * navigation is set.
 */
package app.document.camera

import android.arch.lifecycle.Observer
import android.graphics.RectF
import app.camera.model.CapturedFrame
import app.camera2.ImageUtils
import com.gallaza.idenfyliveness.Result
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallazaSdk.R
import io.fotoapparat.result.BitmapPhoto

internal class CapturedPhotoRunnable(private val fragment: CameraSessionFragment, private val photo: BitmapPhoto) : Runnable {
    override fun run() {
        // Without an activity or a camera view on the fragment, the photo is dropped and nothing
        // is posted.
        if (fragment.activity != null && fragment.cameraView != null) {
            // The camera stops in both flows whenever zoom liveness is on, before any cropping.
            if (fragment.fotoapparat != null && fragment.cameraViewModel.partnerInfo != null && fragment.cameraViewModel.partnerInfo!!.zoomLiveliness!!) {
                    fragment.fotoapparat!!.stop()
            }
            val bitmap = ImageUtils.cropPhoto(
                photo,
                fragment.cameraViewSize(),
                RectF(
                    fragment.cropLeft.toFloat(),
                    fragment.cropTop.toFloat(),
                    fragment.cropRight.toFloat(),
                    fragment.cropBottom.toFloat()
                ),
                fragment.previewRatio
            )
            // The frame carries the preview bounds, not the crop rectangle; the argument order
            // right, left, top, bottom follows the CapturedFrame constructor.
            val capturedFrame = CapturedFrame(
                bitmap,
                fragment.cameraViewModel.currentStep,
                fragment.previewRight,
                fragment.previewLeft,
                fragment.previewTop,
                fragment.previewBottom
            )

            if (fragment.cameraViewModel.isRetakeFlow) {
                fragment.cameraViewModel.capturedBitmap = bitmap
                // The retake waits for the liveness result through observeOnce on the view
                // lifecycle owner, instead of passing the frame on.
                fragment.livenessesViewModel.resultLiveData.observeOnce(fragment.viewLifecycleOwner!!, Observer {
                    if (it != null) {
                        // Null results and any result other than Success cause no action.
                        if (it is Result.Success) {
                            if (it.data.first) {
                                fragment.showLivenessMask()
                            } else {
                                // The activity is checked again because the result can arrive
                                // after the fragment has lost it.
                                if (fragment.activity != null) {
                                    fragment.cameraViewModel.postError(
                                        GallazaError(
                                            GallazaErrorResponse(
                                                ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                                fragment.activity!!.resources.getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)
                                            ), true, 1200)
                                    )
                                }
                            }
                        }
                    }
                })

            } else {
                if (fragment.cameraViewModel.partnerInfo != null) {
                    if (fragment.cameraViewModel.partnerInfo!!.zoomLiveliness == true ) {
                        fragment.cameraViewModel.postError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                                    "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                                ), true, 1200)
                        )
                        // Returning here skips setCapturedFrame and setFaceNavigate, so the photo
                        // goes no further.
                        return
                    }
                }

                fragment.cameraViewModel.setCapturedFrame(capturedFrame)
                fragment.cameraViewModel.setFaceNavigate(true)
            }
        }
    }
}
