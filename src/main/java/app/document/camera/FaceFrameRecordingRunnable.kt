/*
 * Each run installs a bytes listener that sends frame data to sendRecord, then posts itself again
 * on uiHandler 250 ms later.
 */
package app.document.camera

import app.camera2.FrameSnapshotProcessor

class FaceFrameRecordingRunnable internal constructor(private val fragment: CameraSessionFragment) : Runnable {

    override fun run() {
        fragment.photoProcessor!!.setBytesListener(object : FrameSnapshotProcessor.FrameBytesListener {
            override fun onBytesFrame(data: ByteArray, degrees: Int, message: String) {
                fragment.cameraViewModel.sendRecord(data) }


        })

        fragment.uiHandler.postDelayed(this, 250)
    }
}
