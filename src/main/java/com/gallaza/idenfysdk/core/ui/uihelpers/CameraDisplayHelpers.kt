package com.gallaza.idenfysdk.core.ui.uihelpers

import android.graphics.RectF

/**
 * Geometry of the document frame on the camera screen.
 */
object CameraDisplayHelpers {
    private const val FILL = 0.9f

    /**
     * The frame of the given width-to-height ratio, centred in a view of the given size and as
     * large as fits in nine tenths of it.
     */
    @JvmStatic
    fun getVisibleArea(width: Int, height: Int, ratio: Double): RectF {
        var frameWidth = width * FILL
        var frameHeight = (frameWidth / ratio).toFloat()
        if (frameHeight > height * FILL) {
            frameHeight = height * FILL
            frameWidth = (frameHeight * ratio).toFloat()
        }
        val left = (width - frameWidth) / 2
        val top = (height - frameHeight) / 2
        return RectF(left, top, left + frameWidth, top + frameHeight)
    }
}
