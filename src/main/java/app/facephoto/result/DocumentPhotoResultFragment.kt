/*
 * Shows the document photo just captured by the camera and lets the user either retake it or
 * accept it. View models scoped to the host activity carry the state: the captured-frame stream
 * gives the bitmap, its save flag and its crop rectangle. The fragment draws that rectangle on the
 * overlay, sizes the image view to it and keeps the bitmap for the two buttons. Retake clears the
 * result flags, recycles the bitmap and restarts the camera. Accept clears the same flags and
 * submits the kept bitmap.
 */
package app.facephoto.result

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallazaSdk.R
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean

class DocumentPhotoResultFragment : ViewLifecycleFragment() {

    companion object {
        private val TAG: String = DocumentPhotoResultFragment::class.java.simpleName
    }

    /**
     * The view references are nullable because onDestroyView sets them to null; they are valid
     * only between onCreateView and onDestroyView.
     */
    private var resultImageView: ImageView? = null
    private var recreateButton: Button? = null
    private var nextButton: Button? = null
    lateinit var backImage: ImageView
    lateinit var backTextView: TextView
    lateinit var imageViewResultTitle: TextView

    /**
     * Set only when the attaching context implements ResultCallback, and cleared in onDetach so
     * the activity is not held after detach.
     */
    private var resultCallback: ResultCallback? = null

    private var isActive: AtomicBoolean = AtomicBoolean(true)
    private val showProgress: Boolean = true
    private val delayMillis: Long = 200

    lateinit var livenessViewModel: LivenessesViewModel
    lateinit var cameraViewModel: CameraViewModel

    private var customShapesLayout: RelativeLayout? = null
    /**
     * Filled by the captured-frame observer; both buttons read it later, so it holds the latest
     * frame the user is looking at.
     */
    private var documentBitmap: Bitmap? = null
    private var hasResult: Boolean = false
    private var isStarted: Boolean = true

    interface ResultCallback {

    }

    /**
     * Returns the first child of the overlay layout, or null when the layout is not bound yet or
     * has no children.
     */
    private fun getCustomShapeView(): View? {
        return if (customShapesLayout != null && customShapesLayout!!.getChildAt(0) != null) {
            customShapesLayout!!.getChildAt(0)
        } else null
    }

    /**
     * Vector-from-resources support is turned on before super.onCreate so it applies before any
     * view is inflated. Both view models come from the activity's provider, so this fragment
     * shares one instance with the camera screen; activity!! throws if the fragment is not
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        LoggingHelper.LogLifecycleInfo("onCreateDocumentPhotoResult")
        livenessViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(Objects.requireNonNull(activity)).get(CameraViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.gallaza_document_photo_result_fragment, container, false)

        // bindViews also writes result-screen flags to the camera view model, so those flags are
        // set as soon as the layout exists.
        bindViews(rootView!!)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareContent()
        applyThemeColors()
    }

    private fun applyThemeColors() {

        if (activity == null) {
            return
        }

        // This sets the back label colour before the arrow is tinted; the order does not matter,
        // as each step changes only its own view.
        backTextView.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsBackTextViewColor))

        // On API 22 and above the drawable is tinted through DrawableCompat. On older versions it
        // is mutated first, so the colour filter changes only this copy and not state shared with
        // other users of the same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            DrawableCompat.setTint(backImage.drawable, ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor))
        } else {
            val drawable = backImage.drawable.mutate()
            drawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor), PorterDuff.Mode.SRC_IN)
        }

        imageViewResultTitle.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsInformationTextViewColor))
    }

    private var rootView: View? = null

    /**
     * Flags are reset before the camera restarts, so the camera screen sees capture and preview
     * enabled when it resumes. A bitmap that is already recycled is skipped, because recycling
     * twice is not allowed.
     */
    private fun resetCapture(frameBitmap: Bitmap?) {
        cameraViewModel.setResultImageVisible(false)
        cameraViewModel.setResultShown(false)
        cameraViewModel.setCaptureEnabled(true)
        cameraViewModel.setCameraPreviewEnabled(true)
        cameraViewModel.resultShownState().setValue(false)

        if (frameBitmap != null && !frameBitmap.isRecycled) {
            resultImageView?.setImageBitmap(null)
            documentBitmap = null
            frameBitmap.recycle()
        }

        restartCapture()
    }

    private fun bindViews(view: View) {
        imageViewResultTitle = view.findViewById(R.id.document_photo_result_text_view)

        customShapesLayout = view.findViewById(R.id.custom_shapes)
        // The overlay is made visible here so that the rectangle drawn by the captured-frame
        // observer can be seen.
        customShapesLayout!!.visibility = View.VISIBLE

        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)
        recreateButton = view.findViewById(R.id.recreateButton)
        resultImageView = view.findViewById(R.id.gallaza_iv_document_photo_result)
        nextButton = view.findViewById(R.id.nextButton)

        cameraViewModel.setResultScreenActive(true)
        cameraViewModel.setResultShown(true)
        cameraViewModel.setResultImageVisible(true)

        cameraViewModel.setResultViewsBound(true)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is ResultCallback) {
            resultCallback = context
        }

        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()

        if (resultCallback != null) {
            resultCallback = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Listeners are wired here rather than in onCreateView because the view models and views
        // are both ready by this point.
        recreateButton!!.isEnabled = true
        nextButton!!.isEnabled = true
        recreateButton!!.setOnClickListener {
            cameraViewModel.setRecaptureRequested(true)
            resetCapture(documentBitmap)
            cameraViewModel.setRecaptureRequested(true)
        }
        nextButton!!.setOnClickListener {
            cameraViewModel.setResultAccepted(true)
            cameraViewModel.setResultImageVisible(false)
            cameraViewModel.setResultShown(false)
            cameraViewModel.setCaptureEnabled(true)
            cameraViewModel.setCameraPreviewEnabled(true)
            // The kept bitmap and its save flag go to the view model; submitBitmap throws if no
            // frame has arrived yet.
            submitBitmap(documentBitmap, hasResult)
        }

        //Set custom typefaces from the SDK settings
        if (GallazaController.getInstance().settings != null) {
            // Only the bold typeface has any effect; see applyTypeface.
            val gallazaSettings = GallazaController.getInstance().settings
            applyTypeface(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }

        // The arrow and its label do the same thing, so either one can be tapped to go back.
        backTextView.setOnClickListener { navigateBack() }
        backImage.setOnClickListener { navigateBack() }

        observeButtonVisibility()

        prepareOverlays()
        observeResultTitle()

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // starts again with a new view. The bitmap and save flag are stored before the overlay
        // check, so the buttons work even if no overlay child exists.
        cameraViewModel.capturedFrame().observe(viewLifecycleOwner!!, Observer { capturedFrame ->
            documentBitmap = capturedFrame!!.bitmap()
            hasResult = capturedFrame.shouldSave()

            // Without an overlay child the image is not shown at all, because this return comes
            // before showResultImage.
            val customShapesView = getCustomShapeView() ?: return@Observer

            if (customShapesView is CustomViewHolder) {
                customShapesView.changeTransparentBackgroundVisibility(false)
                customShapesView.setValuesForRectangle(capturedFrame.left()!!, capturedFrame.top()!!, capturedFrame.right()!!, capturedFrame.bottom()!!)
                customShapesView.invalidate()
            }

            // The image is sized to the crop rectangle. For example, left 40, right 680, top 100
            // and bottom 500 give a view 640 wide and 400 tall.
            showResultImage(capturedFrame.bitmap(), capturedFrame.right()!!, capturedFrame.left()!!, capturedFrame.bottom()!!, capturedFrame.top()!!)
        })
    }

    private fun observeButtonVisibility() {
        cameraViewModel.recreateButtonVisibility().observe(viewLifecycleOwner!!, Observer { isVisible ->
            if (isVisible != null) {
                // INVISIBLE keeps the button's layout space, so hiding one button does not move
                // the other. Null values are ignored.
                recreateButton!!.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        })

        cameraViewModel.nextButtonVisibility().observe(viewLifecycleOwner!!, Observer { isVisible ->
            if (isVisible != null) {
                nextButton!!.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun prepareContent() {

    }

    private fun observeResultTitle() {
        // observeOnce takes only the first step value, so the title is set once per view and later
        // step changes do not update it.
        cameraViewModel.currentStep().observeOnce(viewLifecycleOwner!!, Observer { uiViewModel: CurrentStepUIViewModel? ->
            if (uiViewModel != null) {
                imageViewResultTitle.text = resources.getString(uiViewModel.resultsInformationTitle)
            }
        })
    }

    private fun prepareOverlays() {

    }

    override fun onStart() {
        super.onStart()
        // isStarted is true from onStart until onPause.
        isStarted = true
        LoggingHelper.LogLifecycleInfo("onStartDocumentCameraSessionResults")
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
        isStarted = false
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.onStop(DocumentPhotoResultFragment::class.java.simpleName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(DocumentPhotoResultFragment::class.java.simpleName)

        resultImageView = null
        nextButton = null
        recreateButton = null
        (activity as CameraPreviewActivity).setSupportActionBar(null)

        // Passing null removes every pending callback and message on each handler, so nothing
        // queued can run against views that have been released.
        timerHandler.removeCallbacksAndMessages(null)
        delayHandler.removeCallbacksAndMessages(null)
        pollHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyDocumentCameraSessionResults")
    }

    /**
     * Parameter names do not match the values passed in. The view width is width minus
     * previewWidth, and the view height is previewHeight minus height, taken from the frame's
     * right minus left and bottom minus top. Marks the image as loaded in the view model even when
     * the view is already released.
     */
    fun showResultImage(bitmap: Bitmap?, width: Int, previewWidth: Int, previewHeight: Int, height: Int) {
        cameraViewModel.setDocumentImageLoaded(true)
        val resultImageView = resultImageView

        if (resultImageView != null) {
            resultImageView.visibility = View.VISIBLE
            val imageParams = resultImageView.layoutParams
            imageParams.width = width - previewWidth
            imageParams.height = previewHeight - height

            resultImageView.layoutParams = imageParams
            resultImageView.setImageBitmap(bitmap)
        }
    }

    fun submitBitmap(bitmap: Bitmap?, shouldSave: Boolean) {
        // A null bitmap throws here, so this must be called only after a frame has been observed.
        cameraViewModel.submitDocumentPhoto(bitmap!!, shouldSave)
    }

    fun restartCapture() {
        cameraViewModel.restartCamera()
    }

    fun navigateBack() {
        (activity as CameraPreviewActivity).onBackPressed()
    }

    /**
     * Each Handler is created on the thread that builds the fragment and uses that thread's
     * looper, normally the main one.
     */
    private val timerHandler = Handler()
    private val delayHandler = Handler()
    private val pollHandler = Handler()
    private val uiHandler = Handler()

    /**
     * Only the bold typeface is applied, to the label, both buttons and the title. A null bold
     * typeface leaves all four unchanged, and the regular typeface is never used.
     */
    fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        if (boldTypeface == null) {
            return
        }

        backTextView.typeface = boldTypeface
        nextButton!!.typeface = boldTypeface
        recreateButton!!.typeface = boldTypeface
        imageViewResultTitle.typeface = boldTypeface
    }
}
