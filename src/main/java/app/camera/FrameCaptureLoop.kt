package app.camera

/**
 * Captures camera frames in a loop, reposting itself on the frame handler.
 */
class FrameCaptureLoop(val fragment: CaptureFragment) :
    Runnable {
    /**
     * Each run asks for a single frame and schedules the next one 250 ms later. It stops only when
     * the callbacks are removed from frameHandler.
     */
    override fun run() {
        // The camera must be present for the whole loop, or this unwrap throws.
        val camera = fragment.photoCamera()!!
        camera.captureFrame(FrameCaptureCallback(this))
        val delay : Long = 250
        fragment.frameHandler.postDelayed(this@FrameCaptureLoop, delay)
    }
}
