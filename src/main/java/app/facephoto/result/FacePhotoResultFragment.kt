/*
 * Shows a captured face photo held by a camera view model shared with the host activity, and turns
 * the user's retake or continue taps into state changes on that model. Both view models are
 * fetched from the activity in onCreate, views are inflated and bound in onCreateView and tinted
 * in onViewCreated, and only onActivityCreated starts observing the model. Each face result goes
 * through showResult, which displays the bitmap and rebinds both button listeners to that result.
 * onDestroyView nulls the views and drops pending handler messages.
 */
package app.facephoto.result

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.Typeface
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
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.observeOnce
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

/**
 * Face photo results fragment. Shows the captured face photo provided by the camera view model
 * and lets the user retake it or continue.
 */
class FacePhotoResultFragment : ViewLifecycleFragment() {
    /**
     * Layout inflated in onCreateView; bindViews reads every widget from it.
     */
    private var rootView: android.view.View? = null

    /**
     * Set in bindViews and nulled in onDestroyView. The visibility observer null-checks the image
     * view, but the buttons are dereferenced with !!, so they must be bound before any observer or
     * listener runs.
     */
    private var faceResultImageView: ImageView? = null
    private var recreateButton: Button? = null
    private var nextButton: Button? = null
    /**
     * lateinit, so any use before bindViews throws UninitializedPropertyAccessException; unlike
     * the nullable views, these are not cleared when the view is destroyed.
     */
    lateinit var backImage: ImageView
    lateinit var backTextView: TextView

    lateinit var imageViewResultTitle: TextView

    /**
     * Both models are scoped to the activity, so their state outlives this fragment's view and is
     * shared with anything else using the same activity.
     */
    lateinit var livenessesViewModel: LivenessesViewModel

    lateinit var cameraViewModel: CameraViewModel

    /**
     * All four handlers have every pending callback and message removed in onDestroyView.
     */
    private val uiHandler: Handler = Handler()
    private val retryHandler: Handler = Handler()
    private val nextHandler: Handler = Handler()
    private val exitHandler: Handler = Handler()

    /**
     * onAttach keeps the attaching context in resultHost only when it implements this interface.
     */
    interface PhotoResultHost {

    }

    /**
     * photoBitmap and isPhotoSaved are overwritten by each face result; the next button passes
     * them to saveBitmap.
     */
    private var resultHost: PhotoResultHost? = null
    private var photoBitmap: Bitmap? = null
    private var isPhotoSaved: Boolean = false

    /**
     * Must run before anything touches the lateinit fields, which is why onCreateView calls it
     * right after inflation.
     */
    private fun bindViews(view: android.view.View) {
        imageViewResultTitle = view.findViewById(R.id.document_photo_result_text_view)
        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)
        faceResultImageView = view.findViewById(R.id.gallaza_iv_face_photo_result)
        recreateButton = view.findViewById(R.id.recreateButton)
        nextButton = view.findViewById(R.id.nextButton)
    }

    /**
     * Mirrors three boolean flags onto view visibility. A null value leaves the view as it is, and
     * false gives INVISIBLE, which keeps the view's layout space, rather than GONE. The observers
     * are bound to the view lifecycle, so they stop when the view is destroyed.
     */
    private fun observeViewState() {
        cameraViewModel.faceImageVisible().observe(viewLifecycleOwner!!, Observer { visible ->
            if (visible != null && faceResultImageView != null) {
                faceResultImageView!!.visibility = if (visible) android.view.View.VISIBLE else android.view.View.INVISIBLE
            }
        })

        cameraViewModel.recreateButtonVisible().observe(viewLifecycleOwner!!, Observer { visible ->
            if (visible != null) {
                recreateButton!!.visibility = if (visible) android.view.View.VISIBLE else android.view.View.INVISIBLE
            }
        })

        cameraViewModel.nextButtonVisible().observe(viewLifecycleOwner!!, Observer { visible ->
            if (visible != null) {
                nextButton!!.visibility = if (visible) android.view.View.VISIBLE else android.view.View.INVISIBLE
            }
        })
    }

    /**
     * Title text comes from the step's resultsInformationTitle string resource; a null step leaves
     * the title as laid out.
     */
    private fun observeResultTitle() {
        cameraViewModel.currentStep().observeOnce(viewLifecycleOwner!!, Observer { step ->
            if (step != null) {
                imageViewResultTitle.text = resources.getString(step.resultsInformationTitle)
            }
        })
    }

    private fun initHooks() {
    }

    /**
     * Retake path. The result is marked active; a retake is requested if the model still allows
     * one, otherwise capture is disabled. The bitmap is then recycled unless it already was, and
     * the model state is cleared.
     */
    private fun handleCapturedPhoto(bitmap: Bitmap?) {
        cameraViewModel.setResultActive(true)

        if (cameraViewModel.canRetake()) {
            cameraViewModel.setRetakeRequested(true)
        } else {
            cameraViewModel.setCaptureEnabled(false)
        }

        cameraViewModel.setResultShown(true)
        if (bitmap != null && !bitmap.isRecycled) {
            faceResultImageView?.setImageBitmap(null)
            photoBitmap = null
            bitmap.recycle()
        }
        clearViewModelState()
    }

    /**
     * bitmap!! throws NullPointerException when no face result has arrived yet; doRetry receives
     * the stored isPhotoSaved flag.
     */
    private fun saveBitmap(bitmap: Bitmap?, doRetry: Boolean) {
        cameraViewModel.saveFacePhoto(bitmap!!, doRetry)
    }

    private fun clearViewModelState() {
        cameraViewModel.clearState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        LoggingHelper.LogLifecycleInfo("onCreateFacePhotoResult")

        // activity!! throws if the fragment is not attached when onCreate runs.
        livenessesViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(activity!!).get<CameraViewModel>(CameraViewModel::class.java!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): android.view.View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.gallaza_face_photo_result_fragment, container, false)
        bindViews(rootView!!)
        return rootView
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyThemeColors()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * If the context does not implement PhotoResultHost, resultHost stays null.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is PhotoResultHost) {
            resultHost = context
        }
        super.onAttach(context)
    }

    /**
     * Dropping the reference keeps the fragment from holding the detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        if (resultHost != null) {
            resultHost = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        cameraViewModel.setResultActive(true)
        cameraViewModel.setResultShown(true)

        // While the model is processing, both buttons are hidden directly. Otherwise they are
        // enabled and the visibility flags are pushed through both post and set calls.
        if (cameraViewModel.isProcessing()) {
            recreateButton!!.visibility = android.view.View.INVISIBLE
            nextButton!!.visibility = android.view.View.INVISIBLE
        } else {
            recreateButton!!.isEnabled = true
            nextButton!!.isEnabled = true

            cameraViewModel.postRecreateVisible(true)
            cameraViewModel.setRecreateVisible(true)

            cameraViewModel.setNextVisible(true)
            cameraViewModel.postControlsEnabled(true)
        }

        // Fonts are applied only when controller settings exist; applyTypeface uses only the bold
        // one.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            applyTypeface(settings.customRegularFont, settings.customBoldTypeFace)
        }

        backTextView.setOnClickListener(object: android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                navigateBack()
            }
        })

        backImage.setOnClickListener(object: android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                navigateBack()
            }
        })

        observeViewState()
        observeResultTitle()

        initHooks()

        // Every non-null result replaces the stored bitmap and saved flag, then redraws through
        // showResult. The !! on each coordinate throws if any coordinate is null.
        cameraViewModel.faceResult().observe(viewLifecycleOwner!!, Observer { result ->
            if (result != null) {
                photoBitmap = result.bitmap()
                isPhotoSaved = result.isPhotoSaved()
                val bitmap: Bitmap? = result.bitmap()
                showResult(bitmap, result.left()!!.toInt(), result.top()!!.toInt(), result.right()!!.toInt(), result.bottom()!!.toInt())
            }
        })
    }

    /**
     * Can be called repeatedly, once per face result. The image is set only while the view is
     * bound, and then the face-image flag is posted as visible.
     */
    fun showResult(bitmap: Bitmap?, left: Int, top: Int, right: Int, bottom: Int) {
        cameraViewModel.postResultActive(true)
        if (faceResultImageView != null)
        {
            cameraViewModel.postFaceImageVisible(true)
            this.faceResultImageView!!.setImageBitmap(bitmap)
        }

        // Processing only disables the buttons here; their listeners are still attached below.
        if (cameraViewModel.isProcessing()) {
            recreateButton!!.isEnabled = false
            nextButton!!.isEnabled = false
        }

        // Each call replaces the listener, so a retake recycles the bitmap from the latest result
        // only. The retake-started flag is posted before the bitmap is handled, and the retake
        // request after it.
        recreateButton!!.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                cameraViewModel.postRetakeStarted(true)
                handleCapturedPhoto(bitmap)
                cameraViewModel.postRetakeRequested(true)
            }
        })

        // Continue path: hides both buttons through setNextVisible and setRecreateVisible, keeps
        // the result marked active and shown, then saves the stored photo.
        nextButton!!.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                cameraViewModel.postNextVisible(false)
                cameraViewModel.setNextVisible(false)
                cameraViewModel.setRecreateVisible(false)

                cameraViewModel.setResultActive(true)
                cameraViewModel.setResultShown(true)

                saveBitmap(photoBitmap, isPhotoSaved)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestroyFaceCameraSessionResults")
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseFacePhotoResult")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFacePhotoResult")
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartFacePhotoResult")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeFacePhotoResult")
    }

    /**
     * Views are nulled so the fragment holds no widgets between view lifecycles. The activity cast
     * throws ClassCastException if the host is not a CameraPreviewActivity, and the action bar is
     * then cleared.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LoggingHelper.onDestroyView(FacePhotoResultFragment::class.java!!.getSimpleName())

        faceResultImageView = null
        nextButton = null
        recreateButton = null

        (this.activity as CameraPreviewActivity).setSupportActionBar(null)

        // Passing null removes every callback and message posted to that handler, not just one
        // token.
        uiHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
        nextHandler.removeCallbacksAndMessages(null)
        exitHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns early when detached, because the colour lookups need the activity.
     */
    private fun applyThemeColors() {
        if (activity == null) {
            return
        }

        // On API 22 and up the back arrow is tinted through DrawableCompat. Older versions use a
        // colour filter on a mutated copy, so drawables sharing the same resource keep their
        // colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            val drawable = backImage.drawable
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity!!, R.color.gallazaFaceResultsCameraBackArrowColor))
        }
        else
        {
            val drawable = backImage.drawable.mutate()
            drawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.gallazaFaceResultsCameraBackArrowColor), PorterDuff.Mode.SRC_IN)
        }

        // These text colours use Resources.getColor without a theme.
        backTextView.setTextColor(resources.getColor(R.color.gallazaFaceResultsBackTextViewColor))
        imageViewResultTitle.setTextColor(resources.getColor(R.color.gallazaFaceResultsInformationTextViewColor))

    }

    /**
     * Only the bold typeface is used: a null bold leaves every view in its default font, whatever
     * the regular one is.
     */
    fun applyTypeface(regularTypeface: Typeface?, boldTypeface: Typeface?) {
        if (boldTypeface == null) {
            return
        }
        backTextView.setTypeface(boldTypeface)
        nextButton!!.setTypeface(boldTypeface)
        recreateButton!!.setTypeface(boldTypeface)
        imageViewResultTitle.setTypeface(boldTypeface)
    }

    /**
     * Back navigation is handed to the activity; the cast fails if the host is not a
     * CameraPreviewActivity.
     */
    fun navigateBack() {
        (this.activity as CameraPreviewActivity).onBackPressed()
    }
}
