/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution

/** The running camera's settings. */
data class CameraParameters(val previewResolution: Resolution, val focusMode: FocusMode)
