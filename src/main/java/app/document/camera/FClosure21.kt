package app.document.camera

import android.graphics.Bitmap
import app.camera2.FrameSnapshotProcessor
import io.fotoapparat.result.BitmapPhoto

internal class FClosure21(private val fragment: CameraSessionFragment) : FrameSnapshotProcessor.BitmapListener {
    override fun onBitmapFrame(bitmap: Bitmap, width: Int, tag: String) {
        var photo = BitmapPhoto(bitmap, width)
        fragment.onPhotoCaptured(photo)
    }
}
