package app.document.camera

import app.camera2.FrameSnapshotProcessor

class FClosure20 internal constructor(private val fragment: CameraSessionFragment) : Runnable {

    override fun run() {
        fragment.photoCapturer!!.setBytesListener(object : FrameSnapshotProcessor.FrameBytesListener {
            override fun onFrameBytes(data: ByteArray, width: Int, tag: String) {
                fragment.cameraViewModel.setCapturedBytes(data) }


        })

        fragment.uiHandler.postDelayed(this, 250)
    }
}
