package app.camera.model

import android.graphics.Bitmap

/**
 * A captured photo for the result screen: the picture, its step, and the frame it was cropped to
 * (document) or the preview it was taken in (face), in view pixels.
 */
class CapturedFrame(val bitmap: Bitmap?, val step: String, val right: Int?, val left: Int?, val top: Int?, val bottom: Int?)
