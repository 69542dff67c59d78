/*
 * Captures a frame and submits it to the view model, then reposts itself, so it repeats every 250
 * ms until removed from frameHandler.
 */
package app.camera

import app.capture.CaptureCallbacks

class FrameCaptureRunnable(private val fragment: CameraFragment) :
    Runnable {
    override fun run() {
        fragment.captureCallbacks!!.captureFrame(object : CaptureCallbacks.ByteCallBack {
            override fun onData(frame: ByteArray?, rotation: Int, info: String?) {
                fragment.cameraViewModel.submitFrame(frame!!)
            }
        })
        fragment.frameHandler.postDelayed(this, 250L)
    }
}
