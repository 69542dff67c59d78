package com.gallaza.idenfysdk.core.ui.uihelpers

/** Size of the camera preview on screen, in pixels. */
class CameraViewSize(@JvmField val width: Int, @JvmField val height: Int)
