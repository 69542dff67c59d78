/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.FocusMode

private fun mode(mode: FocusMode): Iterable<FocusMode>.() -> FocusMode? = { firstOrNull { it == mode } }

fun continuousFocusPicture() = mode(FocusMode.ContinuousFocusPicture)
fun continuousFocusVideo() = mode(FocusMode.ContinuousFocusVideo)
fun autoFocus() = mode(FocusMode.Auto)
fun fixed() = mode(FocusMode.Fixed)
