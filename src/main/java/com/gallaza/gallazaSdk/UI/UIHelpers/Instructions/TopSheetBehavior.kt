package com.gallaza.gallazaSdk.UI.UIHelpers.Instructions

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * Lets a sheet hang from the top of a CoordinatorLayout: expanded (state 3) it shows whole,
 * collapsed (state 4) only its bottom peek of 56dp shows. Changing the state moves the sheet and
 * tells the callback, whose slide offset is 1 when expanded and 0 when collapsed.
 */
class TopSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<V>(context, attrs) {
    private val peekHeight = (56 * context.resources.displayMetrics.density).toInt()
    private var sheet: V? = null
    private var state = STATE_COLLAPSED
    private var callback: TopSheetCallback? = null

    abstract class TopSheetCallback {
        abstract fun onStateChanged(sheet: View, newState: Int)

        /** isOpening is true while the sheet moves towards expanded. */
        abstract fun onSlide(sheet: View, slideOffset: Float, isOpening: Boolean?)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: V, layoutDirection: Int): Boolean {
        parent.onLayoutChild(child, layoutDirection)
        sheet = child
        place(child)
        return true
    }

    private fun place(child: V) {
        child.translationY = if (state == STATE_EXPANDED) 0f else -Math.max(0, child.height - peekHeight).toFloat()
    }

    fun setTopSheetCallback(callback: TopSheetCallback?) {
        this.callback = callback
    }

    fun getState(): Int = state

    fun setState(newState: Int) {
        if (newState == state) return
        state = newState
        val child = sheet ?: return
        place(child)
        val expanded = newState == STATE_EXPANDED
        callback?.onSlide(child, if (expanded) 1f else 0f, expanded)
        callback?.onStateChanged(child, newState)
    }

    companion object {
        const val STATE_EXPANDED = 3
        const val STATE_COLLAPSED = 4

        @JvmStatic
        fun <V : View> from(view: V): TopSheetBehavior<V> {
            @Suppress("UNCHECKED_CAST")
            return (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as TopSheetBehavior<V>
        }
    }
}
