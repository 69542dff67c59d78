package app.camera

import app.imaging.PhotoCamera

/**
 * Callback for PhotoCamera class for capturing camera frame into ByteArray.
 *
 */

internal class FrameCaptureCallback(private val loop: FrameCaptureLoop) :
    PhotoCamera.FrameListener {
    /**
     * Only the raw bytes are forwarded; the format and transform are dropped.
     */
    override fun onFrameCaptured(data: ByteArray, imageFormat: Int, imageTransform: String) {
        // pass the frame to the camera view model
        loop.fragment.cameraViewModel().postFrame(data)
    }
}
