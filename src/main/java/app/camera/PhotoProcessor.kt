/*
 * Turns one captured photo into a cropped frame for the camera view model. It returns early unless
 * the fragment has an activity, a camera and a capture config. When the partner requires zoom
 * liveness, it stops the fotoapparat camera. It then crops the photo to the fragment's crop
 * rectangle and wraps it in a CapturedFrame with the current step, preview size, rotation, side
 * and mirror flag. If liveness is available, the bitmap goes to liveness analysis and a
 * LivenessResultObserver is attached once. Otherwise a zoom-liveness partner gets an error, and
 * any other partner gets the frame stored and capture marked finished.
 */
package app.camera

import android.graphics.RectF

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce

import io.fotoapparat.result.BitmapPhoto

import app.imaging.BitmapCropper
import app.capture.CapturedFrame

/**
 * Crops the captured photo and hands it to the camera view model, through the liveness check when that is available.
 */

internal class PhotoProcessor(
    val fragment: CaptureFragment,
    val photo: BitmapPhoto,
    val mirror: Boolean
) : Runnable {
    override fun run() {

        // Any missing piece aborts silently, with no error posted.
        if (fragment.activity == null || fragment.photoCamera() == null || fragment.cameraViewModel().captureConfig() == null) {
            return
        }

        // Stopping happens before cropping, so the preview is halted while the photo goes through
        // the liveness path.
        if (fragment.fotoapparat() != null && fragment.cameraViewModel().partnerInfo() != null && fragment.cameraViewModel().partnerInfo()!!
                .zoomLiveliness!!
        ) {
            fragment.fotoapparat()!!.stop()
        }

        val bitmap = BitmapCropper.crop(
            photo, fragment.displayRotation(), RectF(
                fragment.cropLeft(), fragment.cropTop(),
                fragment.cropRight(), fragment.cropBottom()
            ),
            fragment.cropOptions()
        )

        // The frame is built before the branch but is stored only on the path without liveness.
        val capturedFrame = CapturedFrame(
            bitmap, fragment.cameraViewModel().captureStep(),
            fragment.previewWidth(), fragment.previewHeight(), fragment.pictureRotation(),
            fragment.frameSide(), mirror
        )

        // On the liveness path the CapturedFrame is not stored here. The result observer calls
        // proceedAfterLiveness on a pass.
        if (fragment.cameraViewModel().isLivenessAvailable()) {
            // hand the bitmap to the liveness analysis
            fragment.cameraViewModel().submitLivenessFrame(bitmap)

            // wait once for the liveness result
            fragment.livenessViewModel().livenessResult().observeOnce(
                fragment.viewLifecycleOwner!!,
                LivenessResultObserver(this)
            )
        } else {
            // Comparing with true lets a null flag count as liveness not required.
            if (fragment.cameraViewModel().partnerInfo() != null && fragment.cameraViewModel().partnerInfo()!!.zoomLiveliness == true) {
                // liveness is required but the liveness module is not available
                fragment.cameraViewModel().postError(
                    GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED,
                            "Liveness SDK module not integrated in the app module. Check documentation for integrating liveness SDK"
                        ), true, 1200
                    )
                )
            } else {
                // process it normally without liveness
                fragment.cameraViewModel().setCapturedFrame(capturedFrame)
                // The frame is set before capture is marked finished, so anything reacting to the
                // finished flag already finds the frame in the view model.
                fragment.cameraViewModel().setCaptureFinished(true)
            }
        }
    }
}
