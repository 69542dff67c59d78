package app.camera

import app.capture.CaptureCallbacks
import android.graphics.Bitmap
import io.fotoapparat.result.BitmapPhoto

/**
 * Internal callback for getting actual image captured by camera in a [Bitmap] form.
 */
internal class PhotoCaptureCallback(private val fragment: CameraFragment) :
    CaptureCallbacks.BitmapCallback {
    override fun onBitmap(bitmap: Bitmap?, rotation: Int, info: String?) {
        // Wraps the bitmap together with its rotation; a null bitmap throws here. The false
        // argument is passed to handlePhoto unchanged.
        val photo = BitmapPhoto(bitmap!!, rotation)
        fragment.handlePhoto(photo, false)
    }
}
