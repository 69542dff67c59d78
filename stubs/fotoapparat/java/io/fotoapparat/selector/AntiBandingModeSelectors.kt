/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.AntiBandingMode

private fun banding(mode: AntiBandingMode): Iterable<AntiBandingMode>.() -> AntiBandingMode? = { firstOrNull { it == mode } }

fun auto() = banding(AntiBandingMode.Auto)
fun hz50() = banding(AntiBandingMode.HZ50)
fun hz60() = banding(AntiBandingMode.HZ60)
fun none() = banding(AntiBandingMode.None)
