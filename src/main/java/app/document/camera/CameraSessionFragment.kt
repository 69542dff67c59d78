/*
 * Runs the front-camera preview for a face capture step, choosing a layout with or without an
 * instruction top sheet and driving its views from three activity-scoped view models. Lifecycle
 * order matters: onCreate fetches the view models, onCreateView picks the layout and sets
 * hasInstructions, onViewCreated attaches the top sheet behavior, onActivityCreated wires click
 * listeners and LiveData observers, onStart builds the Fotoapparat camera around a
 * FrameSnapshotProcessor, and onResume starts it after a short delay. A captured bitmap comes back
 * through a listener on the frame processor and is passed to the UI thread, while the instruction
 * pager, its arrow buttons and the sheet state are kept in step by the listeners set up in
 * observeRecordAndSheet.
 */
package app.document.camera

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatImageButton
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.camera2.FrameSnapshotProcessor
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionPagerAdapter
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionsLayoutHelper
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.TopSheetBehavior
import com.gallaza.gallazaSdk.ViewModelsCoreLogic.InstructionViewModel
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.auto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.highestSensorSensitivity
import io.fotoapparat.selector.hz50
import io.fotoapparat.selector.hz60
import io.fotoapparat.selector.lowestResolution
import io.fotoapparat.selector.none
import io.fotoapparat.view.CameraView
import kotlin.math.abs

/**
 * View fields are filled by bindViews from whichever layout was inflated and many are set back to
 * null in onDestroyView, so the many !! dereferences only hold between those two points of the
 * view lifecycle.
 */
class CameraSessionFragment : ViewLifecycleFragment() {

    /**
     * Built by buildCamera during onStart, started by startCamera, stopped in onPause and dropped
     * to null in onDestroyView; outside code can read it but only this class replaces it.
     */
    var fotoapparat: Fotoapparat? = null
        private set

    internal var instructionPagerViewPager: ViewPager? = null

    internal var expandArrow: ImageView? = null
    internal var nextPageButton: ImageView? = null
    internal var previousPageButton: ImageView? = null
    internal var donePageButton: ImageView? = null
    internal var instructionText: TextView? = null
    internal var instructionTitle: TextView? = null
    /**
     * Only created in setupInstructions, which runs only when hasInstructions is true; with the
     * plain layout it stays null and every use of it sits behind a hasInstructions check.
     */
    internal var topSheetBehavior: TopSheetBehavior<*>? = null
    var topSheet: ConstraintLayout? = null
        private set
    private var topSheetLayout: ConstraintLayout? = null

    internal var instructionPagerAdapter: InstructionPagerAdapter? = null

    var cameraView: CameraView? = null
        private set

    lateinit var cameraViewModel: CameraViewModel
    var instructionViewModel: InstructionViewModel? = null
        private set
    lateinit var livenessesViewModel: LivenessesViewModel
    private var showImageLayout: ConstraintLayout? = null
    private var cameraSessionInfoText: TextView? = null
    internal var takePictureButton: AppCompatImageButton? = null

    internal var photoProcessor: FrameSnapshotProcessor? = null
    private var instructionsHelper: InstructionsLayoutHelper? = null
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it carries the recording runnables and is emptied in onPause and
     * onDestroyView.
     */
    internal val uiHandler = Handler()

    internal var resultImage: ImageView? = null
    private var title: TextView? = null
    internal var rootView: View? = null
    var backImage: ImageView? = null
        private set
    var backTextView: TextView? = null
        private set
    /**
     * Source of each page's title and text in onPageSelected and of the page count in
     * setupViewPager; updatePagerArrows returns early while it is null.
     */
    internal var instructionModels: List<InstructionModel>? = null
    lateinit var liveness_mask_preview: View


    /**
     * Decided once in onCreateView from the current step's instruction enum; it gates
     * setupInstructions, the sheet and pager listeners, and the arrow refresh in onResume.
     */
    internal var hasInstructions = false
    private var cameraConfiguration: CameraConfiguration? = null

    /**
     * Holds the delayed auto-expand posted by setupViewPager; the instructions reset observer
     * clears it so a pending expand cannot fire after the pager jumps back to page 0.
     */
    internal val delayHandler = Handler()
    private val pollIntervalMs = 50L

    internal var previewLeft = 0
    internal var previewTop = 0
    internal var previewRight = 0
    internal var previewBottom = 0
    internal var cropBottom = 0
    internal var cropTop = 0
    internal var cropRight = 0
    internal var cropLeft = 0
    /**
     * Emptied in onDestroyView together with uiHandler.
     */
    internal val mainHandler = Handler()

    private var resultsBackground: ConstraintLayout? = null

    var previewRatio = -1.0
        private set

    companion object {
        private val TAG = CameraSessionFragment::class.java.simpleName
    }

    /**
     * firstAvailable takes the first option the device supports, so anti-banding tries auto, then
     * 60 Hz, then 50 Hz, then none, and focus falls back from continuous picture to continuous
     * video, auto and fixed; the result is stored in cameraConfiguration.
     */
    private fun buildCameraConfiguration(listener: FrameProcessor) {
        cameraConfiguration = CameraConfiguration.builder()
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .frameProcessor(listener)
            .antiBandingMode(firstAvailable(auto(), hz60(), hz50(), none()))
            .focusMode(
                firstAvailable(
                    continuousFocusPicture(), continuousFocusVideo(), autoFocus(), fixed()
                )
            )
            .build()
    }


    /**
     * Fields whose id is absent from the layout chosen in onCreateView stay null, which is why the
     * nullable fields are dereferenced only on paths that hasInstructions or the layout
     * guarantees.
     */
    private fun bindViews(view: View) {

        instructionPagerViewPager = view.findViewById(R.id.instructionViewPager)
        expandArrow = view.findViewById(R.id.expandArrow)
        nextPageButton = view.findViewById(R.id.nextPageButton)
        previousPageButton = view.findViewById(R.id.previousPageButton)
        donePageButton = view.findViewById(R.id.donePageButton)
        topSheet = view.findViewById(R.id.top_sheet)
        topSheetLayout = view.findViewById<ConstraintLayout>(R.id.gallaza_topsheet_layout)
        instructionText = view.findViewById(R.id.instructionText)
        instructionTitle = view.findViewById(R.id.instructionTitle)
        cameraView = view.findViewById(R.id.cameraView)
        showImageLayout = view.findViewById(R.id.showImageLayout)
        cameraSessionInfoText = view.findViewById(R.id.camera_session_information_text_view)
        takePictureButton = view.findViewById(R.id.takePictureButton)
        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)
        resultsBackground = view.findViewById(R.id.results_background)
        resultImage = view.findViewById(R.id.imageView)
        title = view.findViewById(R.id.document_overlay_title)
        liveness_mask_preview = view.findViewById(R.id.liveness_mask_preview)
    }

    private fun observeCurrentStep() {
        // Observing with viewLifecycleOwner ends the subscription when the view is destroyed; the
        // !! throws if this is called before onCreateView has returned a view.
        cameraViewModel.currentStepUIViewModel.observe(viewLifecycleOwner!!, CurrentStepObserver(this))
    }


    /**
     * Reads the current laid-out size, so before the first layout pass both values are 0.
     */
    fun cameraViewSize(): CameraViewSize {
        val width = cameraView!!.getWidth()
        val height = cameraView!!.getHeight()
        return CameraViewSize(width, height)
    }

    /**
     * Expects at least two entries: index 0 is a plain title string and index 1 an optional
     * tutorial title, where 0 means none.
     */
    internal fun setTitleFromResources(resIdArray: IntArray) {

        // With [a, 0] the info text shows the string for a alone; with [a, b] it shows the
        // three-colour sentence built around the string for b, and a is ignored.
        if (resIdArray[1] == 0)
            cameraSessionInfoText!!.text = resources.getString(resIdArray[0])
        else {
            val optionalTitle = resources.getString(resIdArray[1])
            cameraSessionInfoText!!.text = buildTutorialTitle(optionalTitle)
        }
    }

    /**
     * Posts a FaceFrameRecordingRunnable to uiHandler only when the partner info asks for
     * recording; a null partnerInfo or null flag makes the !! throw.
     */
    internal fun notifyRecordIdentification() {
        if (cameraViewModel.partnerInfo!!.recordIdentification!!) uiHandler.post(
            FaceFrameRecordingRunnable(this)
        )
    }

    /**
     * Null emissions are ignored; INVISIBLE rather than GONE keeps the button and image occupying
     * their layout space so nothing shifts when they toggle.
     */
    private fun observeButtonVisibility() {
        cameraViewModel.takePictureButtonVisibility().observe(viewLifecycleOwner!!, object : Observer<Boolean> {
            override fun onChanged(isVisible: Boolean?) {
                if (isVisible != null) takePictureButton!!.visibility =
                    if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        })
        cameraViewModel.resultImageVisibility().observe(viewLifecycleOwner!!, object : Observer<Boolean> {
            override fun onChanged(isVisible: Boolean?) {
                if (isVisible != null) {
                    resultImage!!.visibility =
                        if (isVisible) View.VISIBLE else View.INVISIBLE
                }
            }
        })
    }


    /**
     * Both the first record event and the restart event lead to the same call, so either one posts
     * a new recording runnable when it emits true.
     */
    private fun observeRecordAndSheet() {
        cameraViewModel.recordIdentificationEvent().observe(viewLifecycleOwner!!, object : Observer<Boolean> {
            override fun onChanged(update: Boolean?) {
                if (update != null && update) notifyRecordIdentification()
            }
        })
        cameraViewModel.restartRecordIdentificationEvent().observe(viewLifecycleOwner!!, object : Observer<Boolean> {
            override fun onChanged(update: Boolean?) {
                if (update != null && update) notifyRecordIdentification()
            }
        })
        // Everything below needs the views of the instruction layout and the topSheetBehavior
        // created in onViewCreated, so it is registered only when instructions exist.
        if (hasInstructions) {
            topSheetBehavior!!.setTopSheetCallback(sheetCallback)
            // Visibility is decided from the page before the move: with 4 pages, tapping on page 2
            // (count - 2) hides next, shows done and then moves to page 3; onPageSelected
            // reapplies the rules once the new page is selected.
            nextPageButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (instructionPagerViewPager!!.currentItem == 0) previousPageButton!!.visibility =
                        View.INVISIBLE else previousPageButton!!.visibility = View.VISIBLE
                    if (instructionPagerViewPager!!.currentItem == instructionPagerAdapter!!.count - 2) {
                        nextPageButton!!.visibility = View.GONE
                        donePageButton!!.visibility = View.VISIBLE
                    } else {
                        nextPageButton!!.visibility = View.VISIBLE
                        donePageButton!!.visibility = View.GONE
                    }
                    // On the last page next is hidden, so the wrap back to page 0 that
                    // wrapPageIndex would give is not reachable from this button.
                    instructionPagerViewPager!!.setCurrentItem(wrapPageIndex(1), true)
                }
            })
            // Moves first and then reads currentItem, so the previous arrow hides as soon as page
            // 0 is reached; next is always shown because moving back leaves at least one page
            // ahead.
            previousPageButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    instructionPagerViewPager!!.setCurrentItem(wrapPageIndex(-1), true)
                    if (instructionPagerViewPager!!.currentItem == 0) previousPageButton!!.visibility =
                        View.INVISIBLE else previousPageButton!!.visibility = View.VISIBLE
                    nextPageButton!!.visibility = View.VISIBLE
                }
            })
            donePageButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Collapses the sheet, the same state the expand arrow and the slide callback
                    // use for the collapsed view.
                    topSheetBehavior!!.setState(4)
                }
            })
            // Runs for swipes as well as button taps, so it is the point that keeps the title,
            // text and all three buttons consistent with the visible page.
            instructionPagerViewPager!!.addOnPageChangeListener(object :
                                                                    ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int, positionOffset: Float, positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // position indexes instructionModels directly, which assumes the adapter has
                    // exactly as many pages as the list, as setupViewPager sets up.
                    instructionTitle!!.setText(instructionModels!!.get(position).instructionTitle)
                    instructionText!!.setText(instructionModels!!.get(position).instructionText)
                    if (position == 0) previousPageButton!!.visibility =
                        View.INVISIBLE else previousPageButton!!.visibility = View.VISIBLE
                    if (position == instructionPagerAdapter!!.count - 1) {
                        nextPageButton!!.visibility = View.GONE
                        donePageButton!!.visibility = View.VISIBLE
                    } else {
                        nextPageButton!!.visibility = View.VISIBLE
                        donePageButton!!.visibility = View.GONE
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            expandArrow!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // sheet states: 3 = expanded, 4 = collapsed
                    if (topSheetBehavior!!.getState() == 3) {
                        topSheetBehavior!!.setState(4)
                    } else topSheetBehavior!!.setState(3)
                }
            })
            // On a true reset the pager jumps to page 0, any pending delayed expand is cancelled
            // and the arrows are recomputed for the first page.
            cameraViewModel.instructionsResetEvent().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
                override fun onChanged(resetLiveness: Boolean?) {
                    if (resetLiveness != null && resetLiveness) {
                        instructionPagerViewPager!!.setCurrentItem(0)
                        delayHandler.removeCallbacksAndMessages(null)
                        updatePagerArrows()
                    }
                }
            })
        }
    }

    /**
     * Only onSlide acts; it snaps the sheet fully open or shut once a slide passes a threshold and
     * swaps the screen between instruction mode and capture mode.
     */
    private val sheetCallback: TopSheetBehavior.TopSheetCallback = object : TopSheetBehavior.TopSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {}
        override fun onSlide(bottomSheet: View, slideOffset: Float, manual: Boolean?) {
            if (rootView == null) return
            val cameraSessionTitle =
                rootView!!.findViewById<TextView>(R.id.camera_session_information_text_view)
            // The else belongs to if (manual): a manual slide above 0.7 expands, a non-manual
            // slide below 0.3 collapses, a null flag does nothing, and offsets from 0.3 to 0.7
            // change nothing.
            if (manual != null) if (manual) {
                if (slideOffset > 0.7) {
                    topSheetBehavior!!.setState(3)
                    expandArrow!!.setImageResource(R.drawable.gallaza_expand_less)
                    cameraSessionTitle.visibility = View.GONE
                    instructionText!!.visibility = View.VISIBLE
                    donePageButton!!.visibility = View.GONE
                    backTextView!!.visibility = View.GONE
                    backImage!!.visibility = View.GONE
                    takePictureButton!!.visibility = View.INVISIBLE
                    topSheet?.isClickable = true
                }
            } else if (slideOffset < 0.3) {
                // Collapsing restores the capture controls that expanding hid, including the
                // take-picture button and back controls, and makes the sheet stop taking clicks.
                topSheetBehavior!!.setState(4)
                expandArrow!!.setImageResource(R.drawable.gallaza_expand_more)
                cameraSessionTitle.visibility = View.VISIBLE
                instructionText!!.visibility = View.INVISIBLE
                backTextView!!.visibility = View.VISIBLE
                backImage!!.visibility = View.VISIBLE
                takePictureButton!!.visibility = View.VISIBLE
                topSheet?.isClickable = false
            }
        }
    }

    private fun applyPreviewMargins(offset: Float) {
        val params = resultImage!!.getLayoutParams() as ConstraintLayout.LayoutParams
        val constraintLayout = resultImage!!.getParent() as ConstraintLayout
        val parentWidth = constraintLayout.width
        val parentHeight = constraintLayout.height
        params.setMargins(parentWidth, parentHeight, parentWidth, parentHeight)
        resultImage!!.layoutParams = params
    }

    private fun onSetupComplete() {

    }


    /**
     * The three flags are reset before capture is requested; takePicture only runs while the
     * fragment is attached to an activity.
     */
    private fun setupTakePictureButton() {
        takePictureButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v1: View) {
                cameraViewModel.setCapturing(false)
                cameraViewModel.setProcessing(false)
                cameraViewModel.postProcessingFlag(false)
                if (activity != null) takePicture()
            }
        })
    }

    /**
     * Builds black part 0, the given title in white padded with one space each side, then black
     * part 2; with no activity it returns an empty builder because the colours need a context.
     */
    private fun buildTutorialTitle(tutorialTitle: String): SpannableStringBuilder {
        val titleSpan = SpannableStringBuilder()
        if (activity == null) {
            titleSpan.append("")
            return titleSpan
        } else {
            titleSpan.append(
                spanText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(activity!!, R.color.gallazaBlack)
                    ),
                    getResources().getString(R.string.document_tutorial_title_default_part_0)
                )
            )
            titleSpan.append(
                spanText(
                    ForegroundColorSpan(ContextCompat.getColor(activity!!,
                                                               R.color.gallazaWhite)),
                    " $tutorialTitle "
                )
            )
            titleSpan.append(
                spanText(
                    ForegroundColorSpan(
                        ContextCompat.getColor(activity!!, R.color.gallazaBlack)
                    ),
                    getResources().getString(R.string.document_tutorial_title_default_part_2)
                )
            )
            return titleSpan
        }
    }

    /**
     * Covers the whole string; EXCLUSIVE_EXCLUSIVE keeps the colour from spreading onto text later
     * appended next to it in the builder.
     */
    private fun spanText(
        span: ForegroundColorSpan, s: String
    ): SpannableString {
        val spannable: SpannableString = SpannableString(s)
        spannable.setSpan(span, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * From API 22 the back arrow is tinted with DrawableCompat.setTint; on older versions the
     * drawable is mutated and given an SRC_IN colour filter with the same colour.
     */
    private fun applyIconTints() {

        if (activity == null) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val backImageDrawable = backImage!!.drawable
            DrawableCompat.setTint(
                backImageDrawable, ContextCompat.getColor(
                    activity!!, R.color.gallazaFaceSessionCameraBackArrowColor
                )
            )
        } else {
            val backImageDrawable = backImage!!.drawable.mutate()
            backImageDrawable.setColorFilter(
                ContextCompat.getColor(
                    activity!!, R.color.gallazaFaceSessionCameraBackArrowColor
                ), PorterDuff.Mode.SRC_IN
            )
        }

        backTextView!!.setTextColor(
            getResources().getColor(R.color.gallazaFaceSessionBackTextViewColor)
        )

        cameraSessionInfoText!!.setTextColor(
            ContextCompat.getColor(
                activity!!, R.color.gallazaFaceCameraSessionInformationTextViewColor
            )
        )
    }


    /**
     * Enabling vector support before super.onCreate lets vector drawables load from resources
     * during inflation; the view models come from the activity, so their state is shared with the
     * activity and survives this fragment being recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        livenessesViewModel = ViewModelProviders.of(activity!!).get(
            LivenessesViewModel::class.java
        )

        instructionViewModel = ViewModelProviders.of(activity!!).get(
            InstructionViewModel::class.java
        )
        cameraViewModel = ViewModelProviders.of(activity!!).get(
            CameraViewModel::class.java
        )

        instructionsHelper = InstructionsLayoutHelper()
        LoggingHelper.FrgamentsInfo("onFaceSessionOnCreate")
    }


    /**
     * If the current step has no value yet, or its instruction enum is INSTRUCTION_NOT_NEEDED, the
     * plain layout is used and hasInstructions stays false.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (cameraViewModel.currentStepUIViewModel.value != null) {
            val currentStepUIViewModel: CurrentStepUIViewModel =
                cameraViewModel.currentStepUIViewModel.value!!
            if (currentStepUIViewModel.instrcutionEnum !== InstructionEnum.INSTRUCTION_NOT_NEEDED) {
                hasInstructions = true
                rootView = inflater.inflate(
                    R.layout.gallaza_face_camera_preview_session_fragment_with_instructions,
                    container, false
                )
            } else {
                rootView =
                    inflater.inflate(
                        R.layout.gallaza_face_camera_preview_session_fragment, container, false
                    )
            }
        } else {
            rootView =
                inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment, container,
                                 false)
        }
        bindViews(rootView!!)

        return rootView
    }

    /**
     * setupInstructions must run here, before onActivityCreated, because observeRecordAndSheet
     * dereferences topSheetBehavior.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraViewModel.postProcessingFlag(true)
        applyIconTints()
        if (hasInstructions) setupInstructions()
    }

    fun updatePreviewMargins(offset: Float) {
        this@CameraSessionFragment.applyPreviewMargins(offset)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Listeners and observers are attached here rather than in onCreateView; the order matters
     * only in that observeRecordAndSheet needs the sheet behavior created in onViewCreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupTakePictureButton()

        // Only the bold typeface is forwarded to the views; with no settings object the default
        // fonts stay.
        if (GallazaController.getInstance().settings != null) {
            val gallazaSettings = GallazaController.getInstance().settings
            applyTypeface(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }

        livenessesViewModel.statusLiveData.observe(
            viewLifecycleOwner!!, LivenessEventObserver(this)
        )

        backTextView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goBack()
            }
        })
        backImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goBack()
            }
        })
        observeButtonVisibility()
        onSetupComplete()

        this@CameraSessionFragment.observeCurrentStep()
        observeRecordAndSheet()

        cameraViewModel.postProcessingFlag(true)
        cameraViewModel.postProcessingFlag(true)


        LoggingHelper.FrgamentsInfo("onFaceSessionActivityCreated")
    }


    /**
     * Does not take a Fotoapparat photo; it hands a CapturedBitmapListener to the frame processor,
     * so the picture arrives through that processor's callback, and nothing happens before
     * buildCamera has run.
     */
    fun takePicture() {
        if (fotoapparat != null) {
            photoProcessor!!.setBitmapListener(CapturedBitmapListener(this))
        }
    }

    /**
     * The result is handled by CapturedPhotoRunnable on the UI thread, and is dropped once the
     * fragment has no activity.
     */
    fun onPhotoCaptured(bitmapPhoto: BitmapPhoto) {
        if (activity != null) {
            requireActivity().runOnUiThread(CapturedPhotoRunnable(this, bitmapPhoto))
        }
    }

    /**
     * Casting to CameraPreviewActivity throws if the fragment is hosted by any other activity; the
     * pending flag is raised only after liveness has been started.
     */
    fun showLivenessMask() {
        liveness_mask_preview.visibility = View.VISIBLE
        livenessesViewModel.startLiveness(activity as CameraPreviewActivity)
        cameraViewModel.setPendingFlag(true)
    }


    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.FrgamentsInfo("onDestriyFaceCameraSessionFragment")
    }

    /**
     * Stops the preview, drops queued recording runnables and marks the camera inactive and not
     * capturing; the !! throws if buildCamera skipped because no activity was attached in onStart.
     */
    override fun onPause() {
        super.onPause()
        fotoapparat!!.stop()
        uiHandler.removeCallbacksAndMessages(null)
        cameraViewModel.setCameraActive(false)
        cameraViewModel.setCapturing(false)
        cameraViewModel.setSessionPaused(false)
        LoggingHelper.FrgamentsInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.FrgamentsInfo("onStopFaceCameraSessionFragment")
    }

    /**
     * The processor is created before buildCamera because the camera builder takes it as its frame
     * processor; both steps skip when there is no activity.
     */
    override fun onStart() {
        super.onStart()
        if (activity != null) {
            photoProcessor = FrameSnapshotProcessor(activity)
            buildCameraConfiguration(photoProcessor!!)
        }
        buildCamera()
        LoggingHelper.FrgamentsInfo("onStartFaceCameraSessionFragment")
    }


    /**
     * Arrows are refreshed before the camera starts so the pager controls match the current page
     * after returning to the screen.
     */
    override fun onResume() {
        super.onResume()
        if (hasInstructions) updatePagerArrows()
        startCamera()
        LoggingHelper.FrgamentsInfo("onResumeFaceCameraSessionFragment")
    }

    /**
     * A fresh main-thread Handler delays the start by 100 ms; the null check at run time covers
     * the view being torn down in that window, and recording is requested only after the camera
     * has been started.
     */
    fun startCamera() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (fotoapparat != null) {
                    fotoapparat!!.start()
                    notifyRecordIdentification()
                }
            }
        }, 100)
    }


    /**
     * The sheet callback is detached so a late slide cannot reach the views being dropped; pending
     * posts on uiHandler and mainHandler are removed after the references are cleared.
     */
    override fun onDestroyView() {
        LoggingHelper.onDestroyView(CameraSessionFragment::class.java.simpleName)

        super.onDestroyView()

        if (topSheetBehavior != null) {
            topSheetBehavior!!.setTopSheetCallback(null)
        }
        cameraView = null

        fotoapparat = null
        backTextView = null
        backImage = null
        showImageLayout = null
        cameraSessionInfoText = null
        takePictureButton = null

        (this.activity as CameraPreviewActivity).setSupportActionBar(null)

        resultImage = null
        title = null

        rootView = null
        uiHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
    }


    /**
     * Needs cameraView bound and, for frames to flow, photoProcessor created in onStart; with no
     * attached activity fotoapparat keeps its previous value.
     */
    fun buildCamera() {
        val activity = getActivity()
        if (isAdded && activity != null) {
            val builder = Fotoapparat.with(getActivity()!!)
            this.fotoapparat = builder
                .into(cameraView!!)
                .previewScaleType(ScaleType.CenterCrop)
                .previewResolution(firstAvailable(highestResolution(), lowestResolution()))
                .lensPosition(front())
                .focusMode(
                    firstAvailable(
                        continuousFocusPicture(), continuousFocusVideo(), autoFocus(), fixed()
                    )
                )
                .photoResolution(firstAvailable(highestResolution(), lowestResolution()))
                .frameProcessor(photoProcessor)
                .cameraErrorCallback { e ->
                    if (cameraViewModel.nextRetryAttempt()) {
                        // nextRetryAttempt decides whether another attempt is allowed; the result
                        // is passed on through setCameraRetry as true to retry or false to give
                        // up.
                        cameraViewModel.setCameraRetry(true)
                    } else {
                        cameraViewModel.setCameraRetry(false)
                    }
                }

                .build()
        }
    }


    /**
     * Delegates to the host activity's back handling, which requires the host to be a
     * CameraPreviewActivity.
     */
    fun goBack() {
        (activity as CameraPreviewActivity).onBackPressed()
    }


    /**
     * Only the bold face is used, on the back label and the info text; a null bold face leaves
     * both unchanged whatever the regular face is.
     */
    fun applyTypeface(
        customRegularTypeface: Typeface?, boldCustomRegularFont: Typeface?
    ) {
        if (boldCustomRegularFont == null) {
            return
        }
        backTextView!!.typeface = boldCustomRegularFont
        cameraSessionInfoText!!.typeface = boldCustomRegularFont
    }

    /**
     * Builds the sheet behavior from the top sheet view and lets InstructionsLayoutHelper size the
     * text and pager views for the current context.
     */
    private fun setupInstructions() {
        topSheetBehavior = TopSheetBehavior.from(topSheet!!)
        instructionsHelper!!.resizeInstructionViews(
            context, instructionText, instructionTitle, instructionPagerViewPager
        )
    }


    /**
     * Needs instructionModels, rootView and the instruction views set first; the page limit equal
     * to the list size keeps every page alive, and the sheet opens 500 ms later through
     * delayHandler.
     */
    internal fun setupViewPager() {
        val tabLayout = rootView!!.findViewById<TabLayout>(R.id.viewpager_dots)
        instructionPagerAdapter = InstructionPagerAdapter(
            childFragmentManager,
            instructionModels!!, instructionTitle!!, instructionText!!, instructionModels!!.size
        )

        instructionPagerViewPager!!.offscreenPageLimit = instructionModels!!.size
        instructionPagerViewPager!!.pageMargin = dpToPx(20)
        instructionPagerViewPager!!.adapter = instructionPagerAdapter
        tabLayout.setupWithViewPager(instructionPagerViewPager, true)

        this@CameraSessionFragment.delayHandler.postDelayed(object : Runnable {
            override fun run() {
                topSheetBehavior!!.setState(3)
            }
        }, 500)
    }


    /**
     * First page: next shown, previous hidden, with an early return; last page: next hidden; any
     * other page: next shown; on every path except the first page, previous is shown.
     */
    internal fun updatePagerArrows() {
        if (instructionModels == null) {
            return
        }
        val index: Int = instructionPagerViewPager!!.currentItem
        if (index == instructionModels!!.size - 1) {
            nextPageButton!!.visibility = View.INVISIBLE
        } else if (index == 0) {
            nextPageButton!!.visibility = View.VISIBLE
            previousPageButton!!.visibility = View.INVISIBLE
            return
        } else {
            nextPageButton!!.visibility = View.VISIBLE
        }
        previousPageButton!!.visibility = View.VISIBLE
    }

    // Wraps around the page count; a negative target clamps to the first page.
    internal fun wrapPageIndex(offset: Int): Int {
        // With 4 pages, page 3 plus 1 gives 4 % 4 = 0 and page 1 plus 1 gives 2, while page 0
        // minus 1 gives -1 and returns 0.
        val currentPage: Int = instructionPagerViewPager!!.currentItem
        val pagerCount: Int = instructionPagerViewPager!!.adapter!!.count
        val newPage: Int = currentPage + offset
        return if (newPage >= 0) abs(newPage % pagerCount) else 0
    }

    /**
     * Scales by the physical horizontal dpi over the 160 dpi baseline, so on a 320 xdpi screen 20
     * dp becomes 40 px, rounded to the nearest pixel.
     */
    fun dpToPx(dp: Int): Int {
        val r: Resources = activity!!.resources
        return Math.round(dp * (r.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

}
