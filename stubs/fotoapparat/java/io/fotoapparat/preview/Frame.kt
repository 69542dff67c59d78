/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

/** One preview frame: NV21 bytes of the given size, and how far it must turn to stand upright. */
class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

interface FrameProcessor {
    fun process(frame: Frame)
}
