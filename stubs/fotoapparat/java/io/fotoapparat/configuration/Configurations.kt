/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.configuration

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.preview.FrameProcessor

/** A full camera set-up; the stand-in keeps it as given. */
class CameraConfiguration private constructor(
    val focusMode: (Iterable<FocusMode>.() -> FocusMode?)?,
    val frameProcessor: FrameProcessor?
) {
    class Builder internal constructor() {
        private var focusMode: (Iterable<FocusMode>.() -> FocusMode?)? = null
        private var frameProcessor: FrameProcessor? = null

        fun previewFpsRange(selector: Iterable<FpsRange>.() -> FpsRange?) = this
        fun sensorSensitivity(selector: Iterable<Int>.() -> Int?) = this
        fun antiBandingMode(selector: Iterable<AntiBandingMode>.() -> AntiBandingMode?) = this
        fun frameProcessor(processor: FrameProcessor?) = apply { frameProcessor = processor }
        fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?) = apply { focusMode = selector }
        fun build() = CameraConfiguration(focusMode, frameProcessor)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** A change to a running camera: here, its focus mode. */
class UpdateConfiguration private constructor(val focusMode: (Iterable<FocusMode>.() -> FocusMode?)?) {
    class Builder internal constructor() {
        private var focusMode: (Iterable<FocusMode>.() -> FocusMode?)? = null

        fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?) = apply { focusMode = selector }
        fun build() = UpdateConfiguration(focusMode)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
