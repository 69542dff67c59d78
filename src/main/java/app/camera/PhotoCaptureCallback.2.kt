package app.camera

import android.graphics.Bitmap

import app.imaging.PhotoCamera

import io.fotoapparat.result.BitmapPhoto

/**
 * Internal callback for getting actual image captured by camera in a [Bitmap] form.
 *
 */
internal class PhotoCaptureCallback(private val fragment: CaptureFragment) :
    PhotoCamera.PhotoListener {
    /**
     * A null bitmap throws here. The rotation goes with the photo, and the rotation string is
     * dropped.
     */
    override fun onPhotoCaptured(bitmap: Bitmap?, rotation: Int, imageRotation: String) {
        // wrap the bitmap together with its rotation
        val photo = BitmapPhoto(bitmap!!, rotation)
        // hand the photo to the fragment, not mirrored
        fragment.processPhoto(photo, false)
    }
}
