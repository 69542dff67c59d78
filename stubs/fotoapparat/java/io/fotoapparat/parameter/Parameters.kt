/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.parameter

/** Width and height in pixels. */
data class Resolution(@JvmField val width: Int, @JvmField val height: Int)

class FpsRange(val min: Int, val max: Int)

sealed class FocusMode {
    object ContinuousFocusPicture : FocusMode()
    object ContinuousFocusVideo : FocusMode()
    object Auto : FocusMode()
    object Fixed : FocusMode()

    companion object {
        /** The modes the stand-in camera offers, best first. */
        val SUPPORTED: List<FocusMode> = listOf(ContinuousFocusPicture, Auto, Fixed)
    }
}

sealed class LensPosition {
    object Back : LensPosition()
    object Front : LensPosition()

    companion object {
        val SUPPORTED: List<LensPosition> = listOf(Back, Front)
    }
}

sealed class AntiBandingMode {
    object Auto : AntiBandingMode()
    object HZ50 : AntiBandingMode()
    object HZ60 : AntiBandingMode()
    object None : AntiBandingMode()
}

enum class ScaleType {
    CenterCrop,
    CenterInside
}
