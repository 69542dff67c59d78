/*
 * Shows the result of a document capture and lets the user retake it or go on. Views are bound in
 * onCreateView, which also marks the result screen as shown and open on the shared
 * CameraViewModel. onActivityCreated then wires the buttons, applies fonts and starts watching the
 * model's LiveData. Each captured frame puts its bitmap into an image view sized to the frame's
 * rectangle and passes the same rectangle to a CustomViewHolder overlay. Retake and next both
 * report back through the same activity-scoped model, so the order of the flag calls matters to
 * whatever observes it.
 */
package app.camera.model

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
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
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder
import com.gallazaSdk.R

import io.fotoapparat.view.CameraView

import java.util.concurrent.atomic.AtomicBoolean

class DocumentPhotoResultFragment : ViewLifecycleFragment() {

    companion object {
        private val TAG = DocumentPhotoResultFragment::class.java.simpleName
    }

    private var listener: ResultListener? = null
    /**
     * Each Handler() binds to the looper of the thread that builds the fragment. onDestroyView
     * clears pending callbacks and messages on uiHandler, hideHandler, clearHandler and
     * resetHandler.
     */
    private val uiHandler = Handler()
    private val hideHandler = Handler()
    private val clearHandler = Handler()
    private val resetHandler = Handler()
    private val delayHandler = Handler()
    private var isActive = AtomicBoolean(true)
    private val useAnimation = true
    private val delayMillis = 200L

    private var rootView: View? = null
    private var fullScreenImage: ImageView? = null
    private var resultImage: ImageView? = null
    private var cameraView: CameraView? = null

    lateinit var imageViewResultTitle: TextView

    private var nextButton: Button? = null

    lateinit var backTextView: TextView

    lateinit var backImage: ImageView

    private var recreateButton: Button? = null

    private var customShapesLayout: RelativeLayout? = null

    var showImageLayout: ConstraintLayout? = null

    lateinit var cameraViewModel: CameraViewModel

    private var resultBitmap: Bitmap? = null

    lateinit var livenessesViewModel: LivenessesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        LoggingHelper.FrgamentsInfo("onCreateDocumentPhotoResult")

        // Both models come from the activity's ViewModelProviders scope, so other fragments of the
        // same activity share these instances and their flags. activity!! throws if onCreate runs
        // without a host.
        livenessesViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
    }

    /**
     * Only child index 0 is considered. The result is null when the layout is unbound or has no
     * children.
     */
    private fun getCustomShapesChild(): View? {
        return if (customShapesLayout != null && customShapesLayout!!.getChildAt(0) != null) {
            customShapesLayout!!.getChildAt(0)
        } else null
    }


    /**
     * Runs from onCreateView, so the lateinit fields are set before onViewCreated calls
     * applyColors, which reads them. The four model flags are set to true here, and retake or next
     * later turn showing and visible back to false.
     */
    private fun bindViews(rootView: View) {
        cameraView = rootView.findViewById(R.id.cameraView)
        showImageLayout = rootView.findViewById(R.id.showImageLayout)
        imageViewResultTitle = rootView.findViewById(R.id.document_photo_result_text_view)
        customShapesLayout = rootView.findViewById(R.id.custom_shapes)
        customShapesLayout!!.visibility = View.VISIBLE
        backImage = rootView.findViewById(R.id.backImage)
        backTextView = rootView.findViewById(R.id.back_text_view)
        fullScreenImage = rootView.findViewById(R.id.imageViewFullScreenResult)
        recreateButton = rootView.findViewById(R.id.recreateButton)
        resultImage = rootView.findViewById(R.id.imageViewResult)
        nextButton = rootView.findViewById(R.id.nextButton)
        cameraViewModel.setResultScreenShown(true)
        cameraViewModel.setResultVisible(true)

        cameraViewModel.setShowingResult(true)
        cameraViewModel.setResultScreenOpened(true)
    }

    /**
     * Each observer maps a Boolean to VISIBLE or INVISIBLE, never GONE, so the view keeps its
     * layout space. A null value is skipped, leaving the last visibility in place. For example, a
     * loading status of true shows the next button.
     */
    private fun observeVisibility() {
        cameraViewModel.isFaceVerifiedLiveData().observe(viewLifecycleOwner!!, Observer {
            it?.let {
                recreateButton!!.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }

        })

        cameraViewModel.isDocumentVerifiedLiveData().observe(viewLifecycleOwner!!, Observer {
            it?.let {
                showImageLayout?.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        })

        cameraViewModel.getLoadingStatus().observe(viewLifecycleOwner!!, Observer {
            it?.let {
                nextButton!!.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun prepareViews() {
    }

    /**
     * resultsInformationTitle is a string resource id from the current step, resolved through
     * resources into the title text.
     */
    private fun observeTitle() {
        cameraViewModel.currentStepUIViewModel.observeOnce(
                viewLifecycleOwner!!,
                Observer { currentStepUIViewModel ->
                    currentStepUIViewModel?.let {
                        imageViewResultTitle.text = resources.getString(it.resultsInformationTitle)
                    }
                }
        )
    }

    private fun prepareData() {

    }



    /**
     * Retake path: it clears the showing and visible flags, marks the result dismissed and sets
     * documentNavigateSignal to false. Only then does it release the bitmap and call
     * releaseCamera. A null or already recycled bitmap skips the recycle block, but the flag steps
     * and releaseCamera still run.
     */
    private fun resetPhoto(resultBitmap: Bitmap?) {
        cameraViewModel.setShowingResult(false)
        cameraViewModel.setResultVisible(false)
        cameraViewModel.setResultDismissed(true)
        cameraViewModel.documentNavigateSignal.value = false

        // The image view and the field let go of the bitmap before it is recycled, so no later
        // step draws or passes it on.
        if (resultBitmap != null && !resultBitmap.isRecycled) {
            resultImage?.setImageBitmap(null)
            this.resultBitmap = null
            resultBitmap.recycle()
        }

        releaseCamera()
    }

    /**
     * The early return is needed because resources and activity!! both need an attached host.
     */
    private fun applyColors() {
        if (activity == null) {
            return
        }
        backTextView.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsBackTextViewColor))

        // On API 22 and up the drawable is tinted in place. Below that, mutate() gives this view
        // its own drawable state, so the SRC_IN colour filter does not change other drawables that
        // share the same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val drawable: Drawable
            drawable = backImage.drawable
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor))
        } else {
            val drawable = backImage.drawable.mutate()
            drawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.gallazaDocumentsResultsCameraBackArrowColor), PorterDuff.Mode.SRC_IN)
        }
        imageViewResultTitle.setTextColor(resources.getColor(R.color.gallazaDocumentsResultsInformationTextViewColor))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the container, while the container's layout
        // params still apply.
        rootView = inflater.inflate(R.layout.gallaza_document_photo_result_fragment, container, false)
        bindViews(rootView!!)
        return rootView
    }

    interface ResultListener

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prepareViews()
        applyColors()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * listener is set only when the host context implements ResultListener, which declares no
     * members.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is ResultListener) {
            listener = context as ResultListener?
        }

        super.onAttach(context)
    }

    /**
     * Clearing the listener on detach stops the fragment from keeping a reference to its former
     * host.
     */
    override fun onDetach() {
        super.onDetach()

        if (listener != null) {
            listener = null
        }
    }

    /**
     * Listeners are wired here because bindViews has already filled the fields that the !! calls
     * read. Both buttons are enabled before their handlers are set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        recreateButton!!.isEnabled = true
        nextButton!!.isEnabled = true

        recreateButton!!.setOnClickListener {
            cameraViewModel.setRetakeClicked(true)
            resetPhoto(resultBitmap)
            cameraViewModel.setRetakeClicked(true)
        }

        // Next marks the choice and dismisses the result before sending the bitmap on.
        // processBitmap asserts non-null, so a tap before any frame has arrived throws.
        nextButton!!.setOnClickListener {
            cameraViewModel.setNextClicked(true)
            cameraViewModel.setShowingResult(false)
            cameraViewModel.setResultVisible(false)
            cameraViewModel.setResultDismissed(true)
            processBitmap(resultBitmap)
        }

        val gallazaController = GallazaController.getInstance()

        // Fonts are applied only when the controller has settings.
        gallazaController.settings?.let {
            applyTypeface(it.customRegularFont, it.customBoldTypeFace)
        }

        backTextView.setOnClickListener { goBack() }

        backImage.setOnClickListener { goBack() }

        observeVisibility()
        prepareData()
        observeTitle()

        // Each new frame replaces resultBitmap, and the frame and its four edges are asserted
        // non-null. If the overlay layout has no child, return@Observer also skips
        // showResultImage. The rectangle reaches the overlay only when that child is a
        // CustomViewHolder, and invalidate redraws it with the new values.
        cameraViewModel.capturedFrame.observe(viewLifecycleOwner!!, Observer { result ->
            resultBitmap = result!!.bitmap
            val child = getCustomShapesChild() ?: return@Observer
            if (child is CustomViewHolder) {
                child.changeTransparentBackgroundVisibility(false)
                child.setValuesForRectangle(
                        result.left!!,
                        result.top!!,
                        result.right!!,
                        result.bottom!!
                )
                child.invalidate()
            }
            // The arguments go in as right, left, bottom, top to match showResultImage's parameter
            // order.
            showResultImage(result.bitmap, result.right!!, result.left!!, result.bottom!!, result.top!!)
        })
    }

    /**
     * The image view is sized to the rectangle in pixels: width is right minus left and height is
     * bottom minus top. For example, left 40, right 680, top 100 and bottom 500 give 640 by 400.
     * resultImageShown is set even when resultImage is already null.
     */
    fun showResultImage(bitmap: Bitmap?, right: Int, left: Int, bottom: Int, top: Int) {
        cameraViewModel.setResultImageShown(true)

        resultImage?.let { resultMyImage ->
            resultMyImage.visibility = View.VISIBLE
            val layoutParams = resultMyImage.layoutParams
            layoutParams.width = (right - left)
            layoutParams.height = (bottom - top)
            resultMyImage.layoutParams = layoutParams
            resultMyImage.setImageBitmap(bitmap)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.FrgamentsInfo("onDestroyDocumentCameraSessionResults")
    }

    /**
     * Hands the bitmap to the model. The !! throws on null.
     */
    fun processBitmap(bitmap: Bitmap?) {
        cameraViewModel.sendCapturedBitmap(bitmap!!)
    }

    /**
     * Calls only navigatingToFaceView on the model. It is reached from resetPhoto after the bitmap
     * is released.
     */
    fun releaseCamera() {
        cameraViewModel.navigatingToFaceView()

    }

    /**
     * isStarted goes false on pause and true again in onStart.
     */
    override fun onPause() {
        super.onPause()
        isStarted = false
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.onStop(DocumentPhotoResultFragment::class.java.simpleName)
    }

    /**
     * Starts true, so the flag reads as started before the first onStart.
     */
    private var isStarted: Boolean = true

    override fun onStart() {
        super.onStart()
        isStarted = true
        LoggingHelper.FrgamentsInfo("onStartDocumentCameraSessionResults")
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Drops the view references so the destroyed view tree is not kept alive. The cast requires
     * the host to be a CameraPreviewActivity, and the support action bar is cleared on it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(DocumentPhotoResultFragment::class.java.simpleName)
        fullScreenImage = null
        resultImage = null
        showImageLayout = null
        cameraView = null
        nextButton = null
        recreateButton = null
        val activity = activity as CameraPreviewActivity
        activity.setSupportActionBar(null)
        uiHandler.removeCallbacksAndMessages(null)
        hideHandler.removeCallbacksAndMessages(null)
        clearHandler.removeCallbacksAndMessages(null)
        resetHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Back on both the text and the arrow goes through the host activity's onBackPressed, which
     * needs a CameraPreviewActivity host.
     */
    fun goBack() {
        val activity = activity as CameraPreviewActivity
        activity.onBackPressed()
    }

    /**
     * Nothing changes when boldTypeFace is null. Otherwise the bold face goes to the back text,
     * both buttons and the title, and regularTypeFace is not read here.
     */
    fun applyTypeface(regularTypeFace: Typeface?, boldTypeFace: Typeface?) {
        if (boldTypeFace == null) {
            return
        }
        backTextView.typeface = boldTypeFace
        nextButton!!.typeface = boldTypeFace
        recreateButton!!.typeface = boldTypeFace
        imageViewResultTitle.typeface = boldTypeFace
    }
}
