/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.result

import android.graphics.Bitmap

/** A photo and how far it must turn to stand upright. */
class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)

interface WhenDoneListener<T> {
    fun whenDone(result: T?)
}

/** A value the camera hands over when it is ready; the stand-in has it at once. */
class PendingResult<T>(private val value: T?) {
    fun whenDone(listener: WhenDoneListener<T>) = listener.whenDone(value)
}
