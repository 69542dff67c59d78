package app.document.camera

import app.camera2.FrameSnapshotProcessor

class FClosure20 internal constructor(private val fragment: CameraSessionFragment) : Runnable {

    override fun run() {
        fragment.photoProcessor!!.setBytesListener(object : FrameSnapshotProcessor.FrameBytesListener {
            override fun onBytesFrame(data: ByteArray, width: Int, tag: String) {
                fragment.cameraViewModel.sendRecord(data) }


        })

        fragment.uiHandler.postDelayed(this, 250)
    }
}
