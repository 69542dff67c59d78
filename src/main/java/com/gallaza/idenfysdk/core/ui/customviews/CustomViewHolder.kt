/*
 * Draws a document frame: four fields hold a rectangle in view pixels, set through
 * setValuesForRectangle, and onDraw strokes that rectangle in white. When the background flag is
 * on, onDraw first fills everything outside the rectangle with translucent black. Both setters
 * only store values, so a change appears at the view's next draw.
 */
package com.gallaza.idenfysdk.core.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The document frame over the camera preview or the photo: a white outline, and around it a
 * dimmed background unless that is switched off.
 */
class CustomViewHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The four edges are zero until set, so an unset frame is an empty rectangle at the top-left
     * corner.
     */
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    private var transparentBackgroundVisible = true
    /**
     * An alpha of 150 out of 255 lays roughly 59 percent black over whatever lies beneath.
     */
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    fun setValuesForRectangle(left: Int, top: Int, right: Int, bottom: Int) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun changeTransparentBackgroundVisibility(visible: Boolean) {
        transparentBackgroundVisible = visible
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (transparentBackgroundVisible) {
            val outside = Path().apply {
                // With even-odd fill the inner rectangle becomes a hole; for a 100x100 view and a
                // frame at 10,10,90,90, only the 10-pixel border is dimmed.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), Path.Direction.CW)
            }
            canvas.drawPath(outside, dimPaint)
        }
        // The outline is drawn whether or not the dimming is on; its 4-pixel stroke is centred on
        // the rectangle's edges.
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), framePaint)
    }
}
