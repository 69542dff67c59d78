/*
 * Runs a front-camera photo capture screen. It builds a Fotoapparat preview into a CameraView,
 * takes a photo through a PhotoCamera frame processor or picks one from the gallery, and hands
 * either image to PhotoProcessor on the UI thread. State lives in CameraViewModel,
 * InstructionViewModel and LivenessesViewModel, all taken from the host activity so other screens
 * of that activity see the same values; the fragment mostly observes their LiveData and sets them
 * on user actions. When the current step needs instructions, a larger layout is inflated with a
 * pull-down top sheet holding a ViewPager of instruction pages, whose arrow, done and expand
 * buttons and slide callback keep the buttons and camera controls in step with the sheet.
 * Lifecycle order matters: views bind in onCreateView, listeners and observers attach in
 * onActivityCreated, the camera is built in onStart, started 100 ms after onResume, stopped in
 * onPause and its references are dropped in onDestroyView.
 */
package app.camera

import app.processing.PhotoCamera
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionsLayoutHelper
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionsPagerAdapter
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
import io.fotoapparat.selector.*
import io.fotoapparat.view.CameraView
import java.util.Objects
import kotlin.math.abs

/**
 * Expects its host to be a CameraPreviewActivity: goBack, showLivenessPreview and onDestroyView
 * cast activity to it and throw otherwise.
 */
class GallazaCaptureFragment : ViewLifecycleFragment() {
    /**
     * Built by startCamera and set back to null in onDestroyView. capturePhoto and the delayed
     * start check it for null, but onPause dereferences it directly, so onStart must have built
     * it.
     */
    var fotoapparat: Fotoapparat? = null
    private var viewPager: ViewPager? = null
    private var expandTopButton: ImageView? = null
    private var nextPageButton: ImageView? = null
    private var previousPageButton: ImageView? = null
    private var doneButton: ImageView? = null
    private var instructionContentView: TextView? = null
    private var instructionTitleView: TextView? = null
    private var topSheetBehavior: TopSheetBehavior<*>? = null
    var topSheetRootLayout: ConstraintLayout? = null
    private var topSheetLayout:ConstraintLayout? = null
     private var instructionsAdapter: InstructionsPagerAdapter? = null
    var cameraView:CameraView? = null
    lateinit var cameraViewModel:CameraViewModel
    var instructionViewModel: InstructionViewModel? = null
    lateinit var livenessesViewModel:LivenessesViewModel
    private var cameraSessionInformationTextView: TextView? = null
    private var takePictureButton: AppCompatImageButton? = null
    private var galleryButton: AppCompatButton? = null
    private var captureController: PhotoCamera? = null
    private var instructionsHelper: InstructionsLayoutHelper? = null
    lateinit var faceAndShouldersOverlay:ImageView
    /**
     * mainHandler carries the loop posted by checkRecordingState and is cleared when the gallery
     * opens and in onDestroyView. Each Handler here binds to the looper of the thread that
     * constructs the fragment.
     */
    private val mainHandler = Handler()
    private var overlayImage: ImageView? = null
    private var documentOverlayTitle: TextView? = null
    private var rootView: View? = null
    var backImage: ImageView? = null
    var backTextView: TextView? = null
    private var instructionModels: List<InstructionModel>? = null
    /**
     * Set only in onCreateView when the current step needs instructions; it gates the top sheet
     * setup, the instruction controls and the arrow update in onResume.
     */
    private var hasInstructions = false
    private var cameraConfiguration: CameraConfiguration? = null
    /**
     * delayHandler holds the 500 ms opening of the sheet from setupInstructionPager, which an
     * instructions reset cancels.
     */
    private val delayHandler = Handler()
    private var faceLeft:Int = 0
    private var faceTop:Int = 0
    private var faceRight:Int = 0
    private var faceBottom:Int = 0
    private var maskLeft:Int = 0
    private var maskTop:Int = 0
    private var maskRight:Int = 0
    private var maskBottom:Int = 0
    lateinit var liveness_mask_preview:View
    /**
     * uiHandler holds the delayed camera start and is cleared in onPause and onDestroyView, so a
     * pause within 100 ms of a resume leaves the camera unstarted.
     */
    private val uiHandler = Handler()

    /**
     * Stores a configuration built around the given processor. Each firstAvailable selector takes
     * the first option in its list that the device supports, so antibanding tries auto, then 60
     * Hz, then 50 Hz, then none.
     */
    private fun configureCamera(processor: FrameProcessor) {
        cameraConfiguration = CameraConfiguration.builder()
            .previewFpsRange(highestFps())
            .sensorSensitivity(highestSensorSensitivity())
            .frameProcessor(processor)
            .antiBandingMode(firstAvailable(auto(), hz60(), hz50(), none()))
            .focusMode(firstAvailable(continuousFocusPicture(), continuousFocusVideo(), autoFocus(), fixed()))
            .build()
    }

    /**
     * Must run before any other helper, since every view field, including the lateinit overlay and
     * mask views, is assigned here from the inflated layout. IDs absent from the chosen layout
     * leave the nullable fields null.
     */
    private fun bindViews(view: View) {
        viewPager = view.findViewById(R.id.gallaza_view_pager_instructions)
        expandTopButton = view.findViewById(R.id.gallaza_iv_instructions_expand_top_layout)
        nextPageButton = view.findViewById(R.id.gallaza_iv_instructions_next_page_button)
        previousPageButton = view.findViewById(R.id.gallaza_iv_instructions_previous_page_button)
        doneButton = view.findViewById(R.id.gallaza_iv_instructions_done_button)
        topSheetRootLayout = view.findViewById(R.id.gallaza_constraintLayout_instructions_top_sheet_root)
        topSheetLayout = view.findViewById(R.id.gallaza_instructions_top_sheet_layout)
        instructionContentView = view.findViewById(R.id.gallaza_tv_instructions_current_instruction_content)
        instructionTitleView = view.findViewById(R.id.gallaza_tv_instructions_current_instruction_title)
        cameraView = view.findViewById(R.id.gallaza_camera_view_face_camera_preview_session)
        cameraSessionInformationTextView = view.findViewById(R.id.camera_session_information_text_view)
        takePictureButton = view.findViewById(R.id.takePictureButton)
        backImage = view.findViewById(R.id.backImage)
        backTextView = view.findViewById(R.id.back_text_view)
        overlayImage = view.findViewById(R.id.imageView)
        documentOverlayTitle = view.findViewById(R.id.document_overlay_title)
        liveness_mask_preview = view.findViewById(R.id.gallaza_view_liveness_mask_preview)
        faceAndShouldersOverlay = view.findViewById(R.id.face_shoulder_overlay)
    }

    /**
     * StepObserver receives this fragment and is tied to the view lifecycle, so it stops receiving
     * steps once the view is destroyed.
     */
    private fun observeCameraState() {
        cameraViewModel.currentStep().observe(viewLifecycleOwner!!, StepObserver(this))
    }

    /**
     * ids[0] is a full string resource used alone when ids[1] is 0; otherwise ids[1] is the
     * highlighted middle part passed to buildSessionMessage and ids[0] is not read. The array
     * needs at least two entries.
     */
    private fun setSessionInfoText(ids:IntArray) {
        if (ids[1] == 0) {
            cameraSessionInformationTextView!!.text = resources.getString(ids[0])
        } else {
            val dynamicPart = resources.getString(ids[1])
            cameraSessionInformationTextView!!.text = buildSessionMessage(dynamicPart)
        }
    }

    /**
     * Posts FrameCaptureLoop on mainHandler only when the partner info asks for recording. Both
     * partnerInfo and recordIdentification must be non-null here or the call throws. It runs after
     * each delayed camera start and on either recording request from the view model, and each call
     * posts one more loop.
     */
    private fun checkRecordingState() {
        val model = cameraViewModel.partnerInfo
        if (model!!.recordIdentification!!) {
            mainHandler.post(FrameCaptureLoop(this))
        }
    }

    /**
     * Null emissions are ignored, and a hidden button or overlay becomes INVISIBLE rather than
     * GONE, so the layout around it keeps its place.
     */
    private fun observeButtonVisibility() {
        cameraViewModel.takePictureButtonVisible().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(visibility: Boolean?) {
                if (visibility != null) {
                    takePictureButton!!.visibility = if (visibility) View.VISIBLE else View.INVISIBLE
                }
            }
        })
        cameraViewModel.overlayVisible().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(show: Boolean?) {
                if (show != null) {
                    overlayImage!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
                }
            }
        })
    }

    private fun observeInstructionControls() {
        // The check and recheck requests are handled alike: only a true value triggers
        // checkRecordingState, while false or null does nothing.
        cameraViewModel.recordingCheckRequested().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(instructionsCompleted: Boolean?) {
                if (instructionsCompleted != null && instructionsCompleted) {
                    checkRecordingState()
                }
            }
        })
        cameraViewModel.recordingRecheckRequested().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(instructionsCompleted: Boolean?) {
                if (instructionsCompleted != null && instructionsCompleted) {
                    checkRecordingState()
                }
            }
        })
        // Everything below needs the instructions layout and the topSheetBehavior made by
        // setupTopSheet, which onViewCreated runs under the same flag.
        if (hasInstructions) {
            topSheetBehavior!!.setTopSheetCallback(topSheetCallback)
            nextPageButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The arrow visibility is decided from the page before the move: on page count
                    // minus 2 the move lands on the last page, so next gives way to done. Example
                    // with 4 pages on index 2: next hides, done shows and the pager moves to 3.
                    // onPageSelected then sets the buttons again for the new page.
                    if (viewPager!!.currentItem == 0) {
                        previousPageButton!!.visibility = View.INVISIBLE
                    } else {
                        previousPageButton!!.visibility = View.VISIBLE
                    }
                    val currentPosition = viewPager!!.currentItem
                    if (currentPosition == instructionsAdapter!!.count - 2) {
                        nextPageButton!!.visibility = View.GONE
                        doneButton!!.visibility = View.VISIBLE
                    } else {
                        nextPageButton!!.visibility = View.VISIBLE
                        doneButton!!.visibility = View.GONE
                    }
                    // clampPageIndex turns a step past the last page into index 0.
                    val nextIndex = clampPageIndex(1)
                    viewPager!!.setCurrentItem(nextIndex, true)
                }
            })
            previousPageButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A step back from index 0 stays at 0, because clampPageIndex returns 0 for
                    // any negative target.
                    val prevIndex = clampPageIndex(-1)
                    viewPager!!.setCurrentItem(prevIndex, true)
                    if (viewPager!!.currentItem == 0) {
                        previousPageButton!!.visibility = View.INVISIBLE
                    } else {
                        previousPageButton!!.visibility = View.VISIBLE
                    }
                    nextPageButton!!.visibility = View.VISIBLE
                }
            })
            doneButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // State 4 is the same state the slide callback sets when it snaps the sheet
                    // closed.
                    topSheetBehavior!!.setState(4)
                }
            })
            viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                // Title and text are read from instructionModels by position, so the list must be
                // set and as long as the adapter's page count. The last page (count minus 1) shows
                // done instead of next, and page 0 hides previous.
                override fun onPageSelected(position: Int) {
                    instructionTitleView!!.text = instructionModels!![position].instructionTitle
                    instructionContentView!!.text = instructionModels!![position].instructionText
                    if (position == 0) {
                        previousPageButton!!.visibility = View.INVISIBLE
                    } else {
                        previousPageButton!!.visibility = View.VISIBLE
                    }
                    if (position == instructionsAdapter!!.count - 1) {
                        nextPageButton!!.visibility = View.GONE
                        doneButton!!.visibility = View.VISIBLE
                    } else {
                        nextPageButton!!.visibility = View.VISIBLE
                        doneButton!!.visibility = View.GONE
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            expandTopButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Toggles between state 3, which the slide callback uses for the open sheet,
                    // and state 4; any state other than 3 leads to 3.
                    if (topSheetBehavior!!.getState() == 3) {
                        topSheetBehavior!!.setState(4)
                    } else {
                        topSheetBehavior!!.setState(3)
                    }
                }
            })
            // A reset returns to page 0, cancels the pending 500 ms opening from
            // setupInstructionPager and recomputes the arrows for page 0.
            cameraViewModel.resetInstructions().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
                override fun onChanged(shouldResetInstructions: Boolean?) {
                    if (shouldResetInstructions != null && shouldResetInstructions) {
                        viewPager!!.setCurrentItem(0)
                        delayHandler.removeCallbacksAndMessages(null)
                        updateNavigationButtons()
                    }
                }
            })
        }
    }

    /**
     * Uses ?. because galleryButton may be null; null emissions leave the enabled state as it was.
     */
    private fun observeGalleryEnabled() {
        cameraViewModel.galleryButtonEnabled().observe(viewLifecycleOwner!!, object : Observer<Boolean?> {
            override fun onChanged(enabled: Boolean?) {
                if (enabled != null) {
                    galleryButton?.isEnabled = enabled
                }
            }
        })
    }

    /**
     * Sets the left and right margins to the parent's full width and the top and bottom margins to
     * its full height, read at call time; a parent not yet laid out gives 0 for both.
     */
    private fun updateOverlayMargins(progress: Float) {
        val params = overlayImage!!.layoutParams as ConstraintLayout.LayoutParams
        val parentLayout = overlayImage!!.parent as ConstraintLayout
        val parentWidth = parentLayout.width
        val parentHeight = parentLayout.height
        params.setMargins(parentWidth, parentHeight, parentWidth, parentHeight)
        overlayImage!!.layoutParams = params
    }

    /**
     * The picture button switches off face detection, auto capture and further manual shots before
     * capturing, and skips the capture when the fragment is detached.
     */
    private fun setupClickListeners() {
        takePictureButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                cameraViewModel.setFaceDetectionEnabled(false)
                cameraViewModel.setAutoCaptureEnabled(false)
                cameraViewModel.setTakePictureAllowed(false)
                if (activity != null) {
                    capturePhoto()
                }
            }
        })
        galleryButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Opening the gallery cancels the loop on mainHandler and marks the next photo as
                // coming from the gallery; the picked image comes back through onActivityResult.
                mainHandler.removeCallbacksAndMessages(null)
                cameraViewModel.setFaceDetectionEnabled(false)
                cameraViewModel.setAutoCaptureEnabled(false)
                cameraViewModel.setUploadAllowed(false)
                cameraViewModel.setPhotoFromGallery(true)
                val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // Started from the activity rather than the fragment, so the result is delivered
                // to the activity's onActivityResult.
                activity?.startActivityForResult(pickIntent, 102)
            }
        })
    }

    /**
     * Builds a three-part message: the default prefix in black, the dynamic text padded with one
     * space on each side in white, and the default suffix in black. Example: dynamic text "ID
     * card" gives prefix + " ID card " + suffix. A detached fragment gets an empty builder.
     */
    private fun buildSessionMessage(dynamicText: String):SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (activity == null) {
            builder.append("")
            return builder
        }
        val colorBlack = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
        val part0 = resources.getString(R.string.gallaza_document_camera_preview_session_message_part_0_document_type_default)
        builder.append(spanText(colorBlack, part0))
        val colorWhite = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaWhite))
        builder.append(spanText(colorWhite, " $dynamicText "))
        val colorBlack2 = ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaBlack))
        val part2 = resources.getString(R.string.gallaza_document_camera_preview_session_message_part_2_document_type_default)
        builder.append(spanText(colorBlack2, part2))
        return builder
    }

    private fun spanText(span: ForegroundColorSpan, text: String):SpannableString {
        val spannableString = SpannableString(text)
        // SPAN_EXCLUSIVE_EXCLUSIVE covers the whole string and does not stretch to text appended
        // next to it, so each part keeps its own color inside the builder.
        spannableString.setSpan(span, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Public entry for slide progress; the offset is forwarded to updateOverlayMargins.
     */
    fun onSlideOffset(slideOffset: Float) {
        updateOverlayMargins(slideOffset)
    }

    /**
     * Builds the camera but does not start it; startCameraDelayed does that. Needs cameraView
     * bound and captureController made in onStart, and returns without building when the fragment
     * is detached.
     */
    private fun startCamera() {
        if (!isAdded || activity == null) return
        val configLenses = Fotoapparat.with(activity!!)
        fotoapparat = configLenses.into(cameraView!!)
            .previewScaleType(ScaleType.CenterCrop)
            .previewResolution(firstAvailable(highestResolution(), lowestResolution()))
            .lensPosition(front())
            .focusMode(firstAvailable(continuousFocusPicture(), continuousFocusVideo(), autoFocus(), fixed()))
            .photoResolution(firstAvailable(highestResolution(), lowestResolution()))
            .frameProcessor(captureController)
            .cameraErrorCallback { e ->
                if (cameraViewModel.isCameraErrorRetry()) {
                    // The error is reported either way; the flag only tells the view model whether
                    // a retry is configured.
                    cameraViewModel.onCameraError(true)
                } else {
                    cameraViewModel.onCameraError(false)
                }
            }
            .build()
    }

    /**
     * Only the bold face is applied, to the back label and the session text; with no bold face
     * nothing changes.
     */
    fun applyCustomFonts(regular: Typeface?, bold: Typeface?) {
        if (bold == null) return
        backTextView!!.typeface = bold
        cameraSessionInformationTextView!!.typeface = bold
    }

    /**
     * Reads the preview's current size in pixels; before layout both values are 0, and after
     * onDestroyView the null cameraView makes this throw.
     */
    val cameraViewSize:CameraViewSize
        get() = CameraViewSize(cameraView!!.width, cameraView!!.height)

    private fun applyThemeColors() {
        if (activity == null) return
        // The gallery button shows only when partner info exists and allows upload.
        if (cameraViewModel.partnerInfo != null && cameraViewModel.partnerInfo!!.canUpload) {
            galleryButton?.visibility = View.VISIBLE
        } else {
            galleryButton?.visibility = View.GONE
        }
        val backColor = ContextCompat.getColor(activity!!, R.color.gallazaFaceSessionCameraBackArrowColor)
        // From API 22 the back arrow is tinted through DrawableCompat; older devices mutate the
        // drawable first so the color filter does not reach other users of the same drawable
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            DrawableCompat.setTint(backImage!!.drawable, backColor)
        } else {
            backImage!!.drawable.mutate().setColorFilter(backColor, PorterDuff.Mode.SRC_IN)
        }
        backTextView!!.setTextColor(resources.getColor(R.color.gallazaFaceSessionBackTextViewColor))
        cameraSessionInformationTextView!!.setTextColor(ContextCompat.getColor(activity!!, R.color.gallazaFaceCameraSessionInformationTextViewColor))
    }

    private fun setupTopSheet() {
        // The behavior is taken from the root sheet layout, and the helper then resizes the
        // instruction text and pager.
        topSheetBehavior = TopSheetBehavior.from(topSheetRootLayout)
        instructionsHelper!!.resizeInstructionViews(context, instructionContentView, instructionTitleView, viewPager)
    }

    // Snaps the instructions sheet fully open or closed once it is dragged past a threshold
    private var topSheetCallback:TopSheetBehavior.TopSheetCallback = object : TopSheetBehavior.TopSheetCallback() {
        override fun onStateChanged(bottomSheet:View, newState:Int) {}
        // Opening past 0.70 snaps to state 3 and hides the back controls, capture and gallery
        // buttons and session title while the instruction text shows; closing below 0.30 snaps to
        // state 4 and restores them, the gallery only when upload is allowed. Offsets between 0.30
        // and 0.70, or a null direction, change nothing. Example: closing at 0.25 snaps shut,
        // closing at 0.40 waits.
        override fun onSlide(bottomSheet:View, slideOffset:Float, open:Boolean?) {
            // rootView is null after onDestroyView, so a late slide event does nothing.
            if (rootView == null) return
            val cameraSessionTitle = rootView!!.findViewById<TextView>(R.id.camera_session_information_text_view)
            if (open != null) {
                if (open) {
                    if (slideOffset > 0.70) {
                        topSheetBehavior!!.setState(3)
                        expandTopButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_less)
                        cameraSessionTitle.visibility = View.GONE
                        instructionContentView!!.visibility = View.VISIBLE
                        doneButton!!.visibility = View.GONE
                        backTextView!!.visibility = View.GONE
                        backImage!!.visibility = View.GONE
                        takePictureButton!!.visibility = View.INVISIBLE
                        galleryButton?.visibility = View.INVISIBLE
                        topSheetRootLayout?.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_without_rounded_corners)
                        topSheetRootLayout?.setClickable(true)
                    }
                } else {
                    if (slideOffset < 0.30) {
                        topSheetBehavior!!.setState(4)
                        expandTopButton!!.setImageResource(R.drawable.gallaza_ic_instructions_arrow_expand_more)
                        cameraSessionTitle.visibility = View.VISIBLE
                        instructionContentView!!.visibility = View.INVISIBLE
                        backTextView!!.visibility = View.VISIBLE
                        backImage!!.visibility = View.VISIBLE
                        takePictureButton!!.visibility = View.VISIBLE
                        topSheetRootLayout?.setBackgroundResource(R.drawable.gallaza_custom_drawable_instructions_background_rounded_corners)
                        if (cameraViewModel.partnerInfo != null) {
                            if (cameraViewModel.partnerInfo!!.canUpload && galleryButton != null) {
                                galleryButton?.visibility = View.VISIBLE
                            }
                        }
                        topSheetRootLayout?.setClickable(false)
                    }
                }
            }
        }
    }

    /**
     * Starts at -1.0 and can only be written from inside this class.
     */
    var detectionScore: Double = -1.0
        private set

    /**
     * Keeps every page alive by setting the offscreen limit to the page count, links the dot tabs
     * to the pager and opens the sheet 500 ms later through delayHandler. Needs rootView,
     * instructionModels and topSheetBehavior set.
     */
    private fun setupInstructionPager() {
        val tabLayout = rootView!!.findViewById<TabLayout>(R.id.gallaza_tabLayout_instructions_viewpager_dots)
        instructionsAdapter = InstructionsPagerAdapter(childFragmentManager, instructionModels!!, instructionTitleView!!, instructionContentView!!, instructionModels!!.size)
        viewPager!!.setOffscreenPageLimit(instructionModels!!.size)
        // 20 dp through dpToPx, for example 40 px when xdpi is 320.
        viewPager!!.setPageMargin(dpToPx(20))
        viewPager!!.setAdapter(instructionsAdapter)
        tabLayout.setupWithViewPager(viewPager, true)
        delayHandler.postDelayed(object : Runnable {
            override fun run() {
                topSheetBehavior!!.setState(3)
            }
        }, 500)
    }

    /**
     * With 4 pages: index 3 hides next and shows previous; index 0 shows next, hides previous and
     * returns early; index 1 or 2 shows both. A single page matches the first branch, so next
     * hides and previous shows. Does nothing before instructionModels is set.
     */
    private fun updateNavigationButtons() {
        if (instructionModels == null) return
        val currentIndex = viewPager!!.currentItem
        if (currentIndex == instructionModels!!.size - 1) {
            nextPageButton!!.visibility = View.INVISIBLE
        } else if (viewPager!!.currentItem == 0) {
            nextPageButton!!.visibility = View.VISIBLE
            previousPageButton!!.visibility = View.INVISIBLE
            return
        } else {
            nextPageButton!!.visibility = View.VISIBLE
        }
        previousPageButton!!.visibility = View.VISIBLE
    }

    // Moving past the last page wraps around to the first one
    private fun clampPageIndex(indexOffset: Int): Int {
        // Example with 3 pages: index 2 plus 1 gives 3 % 3 = 0, index 1 plus 1 gives 2, and index
        // 0 minus 1 is negative and returns 0 without wrapping.
        val current = viewPager!!.currentItem
        val adapterCount = Objects.requireNonNull(viewPager!!.adapter)!!.count
        var target = current + indexOffset
        if (target < 0) return 0
        target = abs(target % adapterCount)
        return target
    }

    fun dpToPx(dp: Int):Int {
        // Density is the horizontal dots per inch over DENSITY_DEFAULT (160), so a 320 xdpi screen
        // gives 2.0 and 20 dp becomes 40 px, rounded to the nearest pixel.
        val density = activity!!.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        return Math.round(dp.toFloat() * density)
    }

    /**
     * Both the camera callback and onActivityResult end here; PhotoProcessor runs through
     * runOnUiThread, which runs it at once when already on the UI thread, and the fromGallery flag
     * is passed along.
     */
    fun onPhotoCaptured(bitmapPhoto: BitmapPhoto, fromGallery: Boolean) {
        if (activity != null) {
            requireActivity().runOnUiThread(PhotoProcessor(this, bitmapPhoto, fromGallery))
        }
    }

    /**
     * The capture goes through captureController, not fotoapparat; the fotoapparat check only
     * makes sure the camera was built and its view not yet destroyed.
     */
    fun capturePhoto() {
        if (fotoapparat != null) {
            captureController!!.takePhoto(PhotoCaptureCallback(this))
        }
    }

    /**
     * Shows the liveness mask and starts liveness with the host activity, which must be a
     * CameraPreviewActivity.
     */
    fun showLivenessPreview() {
        liveness_mask_preview.visibility = View.VISIBLE
        livenessesViewModel.startLiveness(activity as CameraPreviewActivity)
    }

    /**
     * Vector support is enabled before super.onCreate. All three view models come from the
     * activity's provider, so they outlive this fragment and are shared with anything else using
     * the same activity.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        livenessesViewModel = ViewModelProviders.of(activity!!).get(LivenessesViewModel::class.java)
        instructionViewModel = ViewModelProviders.of(Objects.requireNonNull(activity!!)).get(InstructionViewModel::class.java)
        cameraViewModel = ViewModelProviders.of(Objects.requireNonNull(activity!!)).get(CameraViewModel::class.java)
        instructionsHelper = InstructionsLayoutHelper()
        LoggingHelper.LogLifecycleInfo("onFaceSessionOnCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is chosen once from the current step: any instruction value other than
        // INSTRUCTION_NOT_NEEDED gives the layout with the top sheet and sets hasInstructions.
        // With no step yet, the plain layout is used.
        if (cameraViewModel.currentStep().value != null) {
            val state = cameraViewModel.currentStep().value
            if ((state!! as CurrentStepUIViewModel).instrcutionEnum != InstructionEnum.INSTRUCTION_NOT_NEEDED) {
                hasInstructions = true
                rootView = inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment_with_instructions, container, false)
            } else {
                rootView = inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment, container, false)
            }
        } else {
            rootView = inflater.inflate(R.layout.gallaza_face_camera_preview_session_fragment, container, false)
        }
        bindViews(rootView!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Upload and manual capture are allowed again each time a view is created, after the click
        // handlers may have switched them off.
        cameraViewModel.setUploadAllowed(true)
        cameraViewModel.setTakePictureAllowed(true)
        applyThemeColors()
        if (hasInstructions) {
            setupTopSheet()
        }
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // getIdentifier looks the drawables up by name at runtime and returns 0 when the app has
        // none, in which case the layout's own images stay.
        var resourceId = context!!.resources.getIdentifier("ic_gallaza_shoulder_face_overlay", "drawable", context!!.packageName)
        if (resourceId != 0) {
            faceAndShouldersOverlay.setImageDrawable(ContextCompat.getDrawable(activity!!, resourceId))
        }
        resourceId = context!!.resources.getIdentifier("gallaza_make_photo", "drawable", context!!.packageName)
        if (resourceId != 0 && takePictureButton != null) {
            takePictureButton!!.setImageDrawable(ContextCompat.getDrawable(activity!!, resourceId))
        }
        setupClickListeners()

        // Custom fonts are applied only when the SDK controller holds settings.
        val sdkCtrl = GallazaController.getInstance()
        if (sdkCtrl.settings != null) {
            val gallazaSettings = sdkCtrl.settings
            applyCustomFonts(gallazaSettings.customRegularFont, gallazaSettings.customBoldTypeFace)
        }
        // LivenessStateObserver receives this fragment and follows the view lifecycle.
        livenessesViewModel.livenessState().observe(viewLifecycleOwner!!, LivenessStateObserver(this))
        backTextView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goBack()
            }
        })
        backImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                goBack()
            }
        })
        // These observers need the views bound and, for the instruction controls, the
        // topSheetBehavior set in onViewCreated.
        observeButtonVisibility()
        observeGalleryEnabled()
        observeCameraState()
        observeInstructionControls()
        cameraViewModel.setTakePictureAllowed(true)
        cameraViewModel.setTakePictureAllowed(true)
        LoggingHelper.LogLifecycleInfo("onFaceSessionActivityCreated")
    }

    fun goBack() {
        (activity as CameraPreviewActivity).onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result carrying a data URI is decoded as the gallery pick, whatever its request or
        // result code; a detached fragment, a missing URI or a failed decode leaves the screen
        // unchanged.
        val uri = data?.data
        if (activity != null && uri != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
                // Rotation 0 is passed, so the gallery bitmap is used as decoded.
                onPhotoCaptured(BitmapPhoto(bitmap, 0), true)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.LogLifecycleInfo("onDestriyFaceCameraSessionFragment")
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview and drops a pending delayed start, then clears the started,
        // face-in-frame and recording flags in the view model.
        fotoapparat!!.stop()
        uiHandler.removeCallbacksAndMessages(null)
        cameraViewModel.setCameraStarted(false)
        cameraViewModel.setFaceInFrame(false)
        cameraViewModel.setRecordingStarted(false)
        LoggingHelper.LogLifecycleInfo("onPauseFaceCameraSessionFragment")
    }

    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStopFaceCameraSessionFragment")
    }

    override fun onStart() {
        super.onStart()
        if (activity != null) {
            // A fresh PhotoCamera is made on every start, so the frame processor that startCamera
            // builds in is the current one.
            captureController = PhotoCamera(activity)
            configureCamera(captureController!!)
        }
        startCamera()
        LoggingHelper.LogLifecycleInfo("onStartFaceCameraSessionFragment")
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the arrows for whatever page the pager shows on return.
        if (hasInstructions) {
            updateNavigationButtons()
        }
        startCameraDelayed()
        LoggingHelper.LogLifecycleInfo("onResumeFaceCameraSessionFragment")
    }

    /**
     * Starts the camera 100 ms later on uiHandler, which onPause clears. The null check covers a
     * view destroyed in the meantime, because onDestroyView clears fotoapparat.
     */
    fun startCameraDelayed() {
        uiHandler.postDelayed(object : Runnable {
            override fun run() {
                if (fotoapparat != null) {
                    fotoapparat!!.start()
                    checkRecordingState()
                }
            }
        }, 100)
    }

    override fun onDestroyView() {
        LoggingHelper.onDestroyView(GallazaCaptureFragment::class.java.simpleName)
        super.onDestroyView()
        // Detaching the callback keeps the sheet from calling into the views cleared below.
        topSheetBehavior?.setTopSheetCallback(null as TopSheetBehavior.TopSheetCallback?)
        cameraView = null
        fotoapparat = null
        backTextView = null
        backImage = null
        cameraSessionInformationTextView = null
        takePictureButton = null
        (activity as CameraPreviewActivity).setSupportActionBar(null)
        overlayImage = null
        documentOverlayTitle = null
        rootView = null
        // Both handlers are cleared so the recording loop and a delayed camera start cannot run
        // against the destroyed view.
        mainHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
    }
}
