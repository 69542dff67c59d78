/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.selector

/** The first selector that finds something among the available values. */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? = {
    selectors.asSequence().mapNotNull { it(this) }.firstOrNull()
}
