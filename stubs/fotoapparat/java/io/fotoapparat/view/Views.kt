/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import io.fotoapparat.parameter.ScaleType

/** The camera preview: shows what the camera sees. */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val preview = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    internal fun show(scene: Bitmap, scaleType: ScaleType) {
        post {
            preview.scaleType = if (scaleType == ScaleType.CenterCrop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            preview.setImageBitmap(scene)
        }
    }
}

/** Where focus was asked for; the stand-in has no lens to focus. */
class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
