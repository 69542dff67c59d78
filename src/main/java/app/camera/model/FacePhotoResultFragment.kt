/*
 * Shows the captured face photo and lets the user either retake it or continue. An activity-scoped
 * CameraViewModel drives the screen. In onActivityCreated the fragment sets flags that depend on
 * the retake flow, wires back navigation, then observes LiveData: some values toggle view
 * visibility, and a CapturedFrame reaches showResult, which displays the bitmap and wires the two
 * buttons. Retake recycles the bitmap and returns to the face view, while next hands the bitmap to
 * the view model. Views are bound in onCreateView and the nullable ones are cleared in
 * onDestroyView, so callbacks either guard against null or unwrap.
 */
package app.camera.model

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatDelegate
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

import io.fotoapparat.view.CameraView

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both view models are fetched in onCreate, so they exist before onCreateView, onViewCreated and
 * onActivityCreated read them.
 */
class FacePhotoResultFragment : ViewLifecycleFragment() {

    private var cameraView: CameraView? = null
    /**
     * Obtained through ViewModelProviders.of(activity), so this is the same instance the host
     * activity and its other fragments see, and every flag set here is shared with them.
     */
    lateinit var cameraViewModel: CameraViewModel
    /**
     * Nullable because onDestroyView clears it, and the observer that toggles it checks for null
     * first.
     */
    var showImageLayout: ConstraintLayout? = null
    private var fragmentView: View? = null
    private var fullScreenImageView: ImageView? = null
    private var resultImageView: ImageView? = null
    private var recreateButton: Button? = null
    private var nextButton: Button? = null
    /**
     * These lateinit views are set in bindViews and never cleared, so applyTheme, applyTypeface
     * and the click wiring may read them at any later point.
     */
    lateinit var backImage: ImageView
    lateinit var backTextView: TextView
    lateinit var imageViewResultTitle: TextView

    /**
     * Kept only when the attached context implements ResultListener, and dropped on detach; the
     * interface declares no methods.
     */
    private var listener: ResultListener? = null
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; onDestroyView
     * drops queued work on the first four handlers.
     */
    private val mainHandler = Handler()

    private val secondHandler = Handler()
    private val thirdHandler = Handler()
    private val fourthHandler = Handler()

    private val fifthHandler = Handler()
    private var isActive = AtomicBoolean(true)
    private val isFaceCheck = true
    private val retryDelayMillis = 200L

    /**
     * Activity-scoped as well; whether loadLivenessHelper returns a helper decides if the retake
     * flow stops early and if startLiveness launches anything.
     */
    lateinit var livenessesViewModel: LivenessesViewModel
    private val isReady = AtomicBoolean(true)

    /**
     * Called from onCreateView right after inflation, so every later lifecycle step finds these
     * fields set from the current layout.
     */
    private fun bindViews(view: View) {
        cameraView = view.findViewById(R.id.cameraView)
        showImageLayout = view.findViewById(R.id.showImageLayout)
        imageViewResultTitle = view.findViewById(R.id.document_photo_result_text_view)
        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)
        fullScreenImageView = view.findViewById(R.id.imageViewFullScreenResult)
        recreateButton = view.findViewById(R.id.recreateButton)
        resultImageView = view.findViewById(R.id.imageViewResult)
        nextButton = view.findViewById(R.id.nextButton)
    }

    /**
     * Each observer maps true to VISIBLE and false to INVISIBLE, never GONE, so the layout keeps
     * its space; null values are ignored. Observers are tied to viewLifecycleOwner, so they stop
     * with the view.
     */
    private fun observeViewModel() {
        cameraViewModel.isDocumentLivenessLiveData().observe(
            viewLifecycleOwner!!,
            object : Observer<Boolean?> {
                override fun onChanged(b: Boolean?) {
                    if (b == null || resultImageView == null) {
                        return
                    }
                    resultImageView!!.visibility = if (b) View.VISIBLE else View.INVISIBLE
                }
            })

        cameraViewModel.isFaceLivenessLiveData().observe(
            viewLifecycleOwner!!,
            object : Observer<Boolean?> {
                override fun onChanged(b: Boolean?) {
                    if (b == null || fullScreenImageView == null) {
                        return
                    }
                    fullScreenImageView!!.visibility = if (b) View.VISIBLE else View.INVISIBLE
                }
            })

        cameraViewModel.isFaceVerifiedLiveData().observe(
            viewLifecycleOwner!!,
            object : Observer<Boolean?> {
                override fun onChanged(b: Boolean?) {
                    if (b == null) {
                        return
                    }
                    recreateButton!!.visibility = if (b) View.VISIBLE else View.INVISIBLE
                }
            })

        // This flag shows or hides the whole image layout rather than a single view.
        cameraViewModel.isDocumentVerifiedLiveData().observe(
            viewLifecycleOwner!!,
            object : Observer<Boolean?> {
                override fun onChanged(verified: Boolean?) {
                    if (verified == null || showImageLayout == null) {
                        return
                    }
                    showImageLayout!!.visibility =
                        if (verified) View.VISIBLE else View.INVISIBLE
                }
            })

        // A loading status of true shows the next button and false hides it, so continuing is only
        // offered while the status is true.
        cameraViewModel.getLoadingStatus().observe(
            viewLifecycleOwner!!,
            object : Observer<Boolean> {
                override fun onChanged(b: Boolean?) {
                    if (b == null) {
                        return
                    }
                    nextButton!!.visibility = if (b) View.VISIBLE else View.INVISIBLE
                }
            })
    }

    /**
     * Sets the title from the step model's resultsInformationTitle resource id; a null model
     * leaves the text that the layout defines.
     */
    private fun observeResultTitle() {
        observeOnce(
            cameraViewModel!!.currentStepUIViewModel,
            viewLifecycleOwner!!,
            object : Observer<CurrentStepUIViewModel?> {
                override fun onChanged(model: CurrentStepUIViewModel?) {
                    if (model == null) {
                        return
                    }
                    imageViewResultTitle.text = (resources.getString(model.resultsInformationTitle))
                }
            })
    }

    private fun setUpPlaceholder() {
    }

    /**
     * Vector support is enabled before super.onCreate so that views inflated later can load vector
     * drawables from resources.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        LoggingHelper.FrgamentsInfo("onCreateFacePhotoResult")
        livenessesViewModel =
            ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)

        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)

    }

    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView =
            inflater.inflate(R.layout.gallaza_face_photo_result_fragment, container, false)
        bindViews(fragmentView!!)
        return fragmentView
    }

    /**
     * Runs after onCreateView, so backImage and the text views are already bound when the theme is
     * applied.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTheme()
    }

    /**
     * Used by the retake button. It sets the processing flag; in the document flow it sets the
     * document flow to true again, otherwise it clears the face flow. The image view is emptied
     * before recycle because drawing a recycled bitmap throws. A null or already-recycled bitmap
     * skips that step, and resetCameraState runs in every case.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        cameraViewModel!!.postProcessingFlag(true)

        if (cameraViewModel!!.isDocumentFlow()) {
            cameraViewModel!!.setDocumentFlow(true)
        } else {
            cameraViewModel!!.setFaceFlow(false)
        }
        if (bitmap != null && !bitmap!!.isRecycled) {
            fullScreenImageView?.setImageBitmap(null)
            bitmap!!.recycle()
        }
        resetCameraState()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement ResultListener leaves listener null.
        if (context is ResultListener) {
            listener = context as ResultListener
        }
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        if (listener != null) {
            listener = null
        }
    }

    interface ResultListener {}

    /**
     * Returns early when detached. On API 22 and up the back arrow is tinted with
     * DrawableCompat.setTint; below that the drawable is mutated first, so the colour filter stays
     * off other users of the same drawable state, and SRC_IN colours only the arrow's opaque
     * pixels.
     */
    private fun applyTheme() {
        if (getActivity() == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val drawable = backImage!!.drawable
            DrawableCompat.setTint(
                drawable, ContextCompat.getColor(
                    getActivity()!!,
                    R.color.gallazaFaceResultsCameraBackArrowColor
                )
            )
        } else {
            val drawable = backImage!!.drawable.mutate()
            drawable.setColorFilter(
                ContextCompat.getColor(
                    getActivity()!!,
                    R.color.gallazaFaceResultsCameraBackArrowColor
                ),
                PorterDuff.Mode.SRC_IN
            )
        }
        backTextView.setTextColor(resources.getColor(R.color.gallazaFaceResultsBackTextViewColor))
        imageViewResultTitle!!.setTextColor(resources.getColor(R.color.gallazaFaceResultsInformationTextViewColor))
    }

    /**
     * The order matters. The processing flag is posted first. In the retake flow both buttons are
     * hidden, and if a liveness helper exists the method returns before any listener or observer
     * is registered, so no frame is shown. Without a helper it goes on, and LiveData can reveal
     * the buttons again. Outside the retake flow the buttons are enabled and the camera, face-done
     * and document-submitted flags are set to true.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        cameraViewModel!!.postProcessingFlag(true)

        if (cameraViewModel!!.isRetakeFlow) {
            recreateButton!!.visibility = View.INVISIBLE
            nextButton!!.visibility = View.INVISIBLE
            if (livenessesViewModel!!.loadLivenessHelper() != null) {
                return
            }
        } else {
            recreateButton!!.isEnabled = true
            nextButton!!.isEnabled = true
            cameraViewModel!!.postCameraActive(true)
            cameraViewModel!!.setCameraActive(true)
            cameraViewModel!!.setFaceDoneFlag(true)
            cameraViewModel!!.setDocumentSubmitted(true)
        }

        // Fonts are applied only when the controller has settings; applyTypeface then ignores the
        // regular font.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings

            applyTypeface(settings!!.customRegularFont, settings.customBoldTypeFace)
        }

        // The text and the arrow both lead to goBack, so either one triggers the activity's back
        // handling.
        backTextView.setOnClickListener { v: View? -> goBack() }
        backImage!!.setOnClickListener { v: View? -> goBack() }
        observeViewModel()
        observeResultTitle()
        setUpPlaceholder()

        // Each frame field is unwrapped, so a frame with a null bound throws rather
        // than being shown.
        cameraViewModel.capturedFrame
            .observe(viewLifecycleOwner!!, object : Observer<CapturedFrame> {
                override fun onChanged(frame: CapturedFrame?) {
                    if (frame == null) return

                    showResult(frame.bitmap, frame.right!!, frame.left!!, frame.top!!, frame.bottom!!)
                }
            })
    }

    /**
     * Marks authentication as started and shows the bitmap if the view is still bound. Each call
     * replaces both click listeners, so the buttons act on the bitmap passed most recently.
     */
    fun showResult(bitmap: Bitmap?, right: Int, left: Int, top: Int, bottom: Int) {
        cameraViewModel!!.isAuthenticationStarted = true
        if (fullScreenImageView != null) {
            cameraViewModel!!.postPendingFlag(true)
            fullScreenImageView!!.setImageBitmap(bitmap)
        }

        // In the retake flow both buttons are disabled once a result is shown.
        if (cameraViewModel!!.isRetakeFlow) {
            recreateButton!!.isEnabled = false
            nextButton!!.isEnabled = false
        }

        // The steps run in order: pause the session, recycle the bitmap and navigate to the face
        // view, then request the retake.
        recreateButton!!.setOnClickListener { v ->
            cameraViewModel!!.setSessionPaused(true)
            recycleBitmap(bitmap)
            cameraViewModel!!.setRetakeRequested(true)
        }

        // Camera-active is cleared before the bitmap is handed over in processBitmap, which throws
        // on a null bitmap.
        nextButton!!.setOnClickListener { v ->

            cameraViewModel!!.postFaceDoneFlag(true)
            cameraViewModel!!.setFaceDoneFlag(false)
            cameraViewModel!!.setCameraActive(false)
            cameraViewModel!!.postProcessingFlag(true)
            processBitmap(bitmap)
        }
    }

    /**
     * Fires with (true, _) to launch liveness; otherwise posts a face-liveness GallazaError built
     * from the string resource. A null pair throws on the unwrap, so emitters must never post
     * null.
     */
    private val responseObserver: Observer<Pair<Boolean, String>?> =
        object : Observer<Pair<Boolean, String>?> {
            override fun onChanged(pair: Pair<Boolean, String>?) {
                if (pair!!.first) {
                    startLiveness()
                } else {
                    if (activity != null) cameraViewModel!!.postError(
                        GallazaError(
                            GallazaErrorResponse(
                                ErrorsHelper.FACE_LIVENESSS_ERROR_IDENTIFIER,
                                activity!!.resources.getString(R.string.GALLAZA_FACE_LIVENESS_MESSAGE)
                            ), true, 1200
                        )
                    )
                }
            }
        }

    /**
     * When detached it returns without setting the pending flag. Otherwise it launches the
     * helper's activity from the host cast to CameraPreviewActivity, and it sets the pending flag
     * even when no helper exists.
     */
    fun startLiveness() {
        if (activity == null) return
        val livenessHelper = livenessesViewModel!!.loadLivenessHelper()
        if (livenessHelper != null) {
            livenessHelper.startActivityForResult(activity as CameraPreviewActivity)
        }
        cameraViewModel!!.setPendingFlag(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.FrgamentsInfo("onDestroyFaceCameraSessionResults")
    }

    /**
     * The !! turns a null bitmap into a NullPointerException instead of sending it.
     */
    fun processBitmap(b: Bitmap?) {
        cameraViewModel!!.sendCapturedBitmap(b!!)
    }

    /**
     * Delegates to navigatingToFaceView; recycleBitmap calls this as its last step.
     */
    fun resetCameraState() {
        cameraViewModel!!.navigatingToFaceView()
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.FrgamentsInfo("onPauseFacePhotoResult")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.FrgamentsInfo("onStopFacePhotoResult")
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.FrgamentsInfo("onStartFacePhotoResult")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.FrgamentsInfo("onResumeFacePhotoResult")
    }

    /**
     * Clears the nullable view references so the fragment stops holding the destroyed view, while
     * the lateinit views remain. It also casts the host to CameraPreviewActivity to remove its
     * support action bar.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        LoggingHelper.onDestroyView(FacePhotoResultFragment::class.java.simpleName)
        fullScreenImageView = null
        resultImageView = null
        showImageLayout = null
        cameraView = null
        nextButton = null
        recreateButton = null
        (activity as CameraPreviewActivity).setSupportActionBar(null)
        mainHandler.removeCallbacksAndMessages(null)
        secondHandler.removeCallbacksAndMessages(null)
        thirdHandler.removeCallbacksAndMessages(null)
        fourthHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Only the bold typeface is used, applied to all four text views; if the bold font is null
     * nothing changes, even when a regular font is given.
     */
    fun applyTypeface(
        customRegularTypeFace: Typeface?,
        customBoldTypeFace: Typeface?
    ) {
        if (customBoldTypeFace == null) return

        backTextView!!.typeface = customBoldTypeFace
        nextButton!!.typeface = customBoldTypeFace
        recreateButton!!.typeface = customBoldTypeFace
        imageViewResultTitle!!.typeface = customBoldTypeFace
    }

    /**
     * Forwards to the host's back handling; the cast throws if the host is not a
     * CameraPreviewActivity or the fragment is detached.
     */
    fun goBack() {
        (activity as CameraPreviewActivity).onBackPressed()
    }
}
