/*
 * Forwards each bitmap frame from the snapshot processor to the fragment as a BitmapPhoto with its
 * rotation degrees, ignoring the message.
 */
package app.document.camera

import android.graphics.Bitmap
import app.camera2.FrameSnapshotProcessor
import io.fotoapparat.result.BitmapPhoto

internal class CapturedBitmapListener(private val fragment: CameraSessionFragment) : FrameSnapshotProcessor.BitmapListener {
    override fun onBitmapFrame(bitmap: Bitmap, degrees: Int, message: String) {
        fragment.onPhotoCaptured(BitmapPhoto(bitmap, degrees))
    }
}
