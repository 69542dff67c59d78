/*
 * Stand-in for the camera library (a device; no registry serves it): only what the SDK calls.
 * There is no lens: the camera "sees" the image file named by the system property
 * gallaza.camera.image (a plain grey picture when it is unset).
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraErrorListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

/**
 * A camera that shows the scene image in its CameraView and, once started, hands its frame
 * processor NV21 frames of that image about ten a second on a worker thread, as a turned sensor
 * delivers them: a frame of rotation r stands upright once turned by 360 - r degrees clockwise
 * (r is 270 for the back lens, 90 for the front one).
 */
class Fotoapparat internal constructor(
    private val cameraView: CameraView,
    private val scaleType: ScaleType,
    private val lensPosition: LensPosition,
    private var focusMode: FocusMode,
    private val frameProcessor: FrameProcessor?,
    private val errorListener: CameraErrorListener?
) {
    private var worker: Thread? = null

    fun start() {
        if (worker != null) return
        val scene = loadScene()
        if (scene == null) {
            errorListener?.onError(CameraException("No camera image at " + System.getProperty(IMAGE_PROPERTY)))
            return
        }
        cameraView.show(scene, scaleType)
        val rotation = if (lensPosition == LensPosition.Front) 90 else 270
        val frame = toSensorFrame(scene, rotation)
        // The same frame, built once at start, is sent again and again, where the library delivers
        // a new preview image each time.
        worker = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    frameProcessor?.process(frame)
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (stopped: InterruptedException) {
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        worker?.interrupt()
        worker = null
    }

    /**
     * This always reports 480 by 640, whatever size the scene image or the sent frames have; the
     * library reports the settings the camera is running with.
     */
    fun getCurrentParameters(): PendingResult<CameraParameters> =
        PendingResult(CameraParameters(SCENE_RESOLUTION, focusMode))

    fun updateConfiguration(configuration: UpdateConfiguration) {
        configuration.focusMode?.let { selector -> selector(FocusMode.SUPPORTED)?.let { focusMode = it } }
    }

    companion object {
        const val IMAGE_PROPERTY = "gallaza.camera.image"
        private const val FRAME_INTERVAL_MS = 100L
        private val SCENE_RESOLUTION = Resolution(480, 640)

        @JvmStatic
        fun with(context: Context): FotoapparatBuilder = FotoapparatBuilder(context)

        private fun loadScene(): Bitmap? {
            val path = System.getProperty(IMAGE_PROPERTY)
                ?: return Bitmap.createBitmap(SCENE_RESOLUTION.width, SCENE_RESOLUTION.height, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(Color.GRAY) }
            return BitmapFactory.decodeFile(path)
        }

        /** The scene as the sensor sees it, turned by the frame rotation, as NV21. */
        private fun toSensorFrame(scene: Bitmap, rotation: Int): Frame {
            val turned = Bitmap.createBitmap(scene, 0, 0, scene.width, scene.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
            val width = turned.width - turned.width % 2
            val height = turned.height - turned.height % 2
            val argb = IntArray(width * height)
            turned.getPixels(argb, 0, width, 0, 0, width, height)
            val nv21 = ByteArray(width * height * 3 / 2)
            var uv = width * height
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val c = argb[y * width + x]
                    val r = Color.red(c)
                    val g = Color.green(c)
                    val b = Color.blue(c)
                    nv21[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                    if (y % 2 == 0 && x % 2 == 0) {
                        nv21[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                        nv21[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    }
                }
            }
            return Frame(Resolution(width, height), nv21, rotation)
        }
    }
}

class FotoapparatBuilder internal constructor(private val context: Context) {
    private var cameraView: CameraView? = null
    private var scaleType = ScaleType.CenterCrop
    private var lensPosition: Iterable<LensPosition>.() -> LensPosition? = { firstOrNull() }
    private var focusMode: Iterable<FocusMode>.() -> FocusMode? = { firstOrNull() }
    private var frameProcessor: FrameProcessor? = null
    private var errorListener: CameraErrorListener? = null

    fun into(view: CameraView) = apply { cameraView = view }
    fun previewScaleType(type: ScaleType) = apply { scaleType = type }
    /**
     * The selector is ignored and no preview size is kept, whereas the library picks the preview
     * resolution from the sizes the camera offers.
     */
    fun previewResolution(selector: Iterable<Resolution>.() -> Resolution?) = this
    /**
     * This is ignored as well, where the library chooses the photo resolution with it.
     */
    fun photoResolution(selector: Iterable<Resolution>.() -> Resolution?) = this
    fun lensPosition(selector: Iterable<LensPosition>.() -> LensPosition?) = apply { lensPosition = selector }
    fun focusMode(selector: Iterable<FocusMode>.() -> FocusMode?) = apply { focusMode = selector }
    fun focusView(view: FocusView) = this
    fun frameProcessor(processor: FrameProcessor?) = apply { frameProcessor = processor }
    fun cameraErrorCallback(listener: CameraErrorListener) = apply { errorListener = listener }

    fun build(): Fotoapparat = Fotoapparat(
        cameraView ?: CameraView(context),
        scaleType,
        lensPosition(LensPosition.SUPPORTED) ?: LensPosition.Back,
        focusMode(FocusMode.SUPPORTED) ?: FocusMode.Fixed,
        frameProcessor,
        errorListener
    )
}
