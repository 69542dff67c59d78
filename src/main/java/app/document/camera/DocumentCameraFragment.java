/*
 * Shows a live back-camera preview for photographing a document, with a frame image sized to the
 * current step's ratio, an optional collapsible instruction pager, and capture of a cropped frame.
 * The lifecycle drives the work: onCreate fetches the activity-scoped view models and frame
 * processor, and onCreateView picks the instruction or plain layout. onActivityCreated wires the
 * listeners and LiveData observers, onStart builds the Fotoapparat camera and onResume starts it
 * after a short delay. Each step from the camera view model resets the ratio, titles and
 * instruction pages, and the ratio change registers a pre-draw listener that sizes the frame and
 * computes the crop fields. A capture press registers a bitmap callback on the frame processor,
 * and the delivered bitmap is cropped with those fields on the UI thread and handed back to the
 * view model.
 */
package app.document.camera;

import app.camera2.FrameCaptureProcessor;
import app.camera2.ImageUtils;
import app.camera.model.CapturedFrame;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageButton;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionsLayoutHelper;
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.TopSheetBehavior;
import com.gallaza.gallazaSdk.UI.UIHelpers.Instructions.InstructionPagerAdapter;
import com.gallaza.gallazaSdk.ViewModelsCoreLogic.InstructionViewModel;
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity;
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel;
import com.gallaza.gallazaSdk.liveness.LivenessesViewModel;
import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel;
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment;
import com.gallaza.idenfysdk.core.logging.LoggingHelper;
import com.gallaza.idenfysdk.core.models.InstructionModel;
import com.gallaza.idenfysdk.core.ui.customviews.CustomViewHolder;
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraDisplayHelpers;
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize;
import com.gallaza.idenfysdk.core.utils.ui.DpToPixelConverter;
import com.gallazaSdk.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.selector.AntiBandingModeSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;

/**
 * The host is expected to implement CloseListener for the back controls, and to be a
 * CameraPreviewActivity when the view is destroyed.
 */
public class DocumentCameraFragment extends ViewLifecycleFragment {
    /**
     * Rebuilt by setupInstructionPager for every instructions emission; the next button and the
     * page-change listener read its count.
     */
    private InstructionPagerAdapter instructionsAdapter;
    /**
     * Created in setupTopSheet during onViewCreated; setupListeners, the delayed expand posts and
     * the slide callback all need it non-null, so they must run after that.
     */
    private TopSheetBehavior topSheetBehavior;

    private ViewPager instructionPager;
    private ImageView nextButton;
    private ImageView doneButton;
    private ImageView previousButton;
    private TextView titleView;
    private TextView textView;
    private ImageView expandArrow;

    private ConstraintLayout topSheet;
    private ConstraintLayout topSheetLayout;
    ConstraintLayout resultsLayout;

    /**
     * Last list from the instruction view model; onPageSelected indexes it with the page position,
     * so it has to match the adapter's pages.
     */
    private List<InstructionModel> instructions;
    /**
     * Fixed once in onCreateView from the step present at inflation; later steps do not change it,
     * though applyInstructionLayout still shows the top sheet for passport steps.
     */
    private boolean instructionsEnabled;
    ConstraintLayout showImageLayout;
    private View customFocusView;

    TextView sessionInfoText;

    private AppCompatImageButton takePictureButton;

    CameraView cameraView;
    ConstraintLayout previewHolder;

    private FocusView focusView;

    CameraViewModel cameraViewModel;
    LivenessesViewModel livenessViewModel;
    InstructionViewModel instructionViewModel;

    FrameCaptureProcessor frameProcessor;
    private RelativeLayout customShapesLayout;

    TextView backTextView;
    TextView backTextViewInstructions;
    ImageView backImage;
    ImageView backImageInstructions;
    private CameraConfiguration cameraConfiguration;
    private InstructionsLayoutHelper instructionHelper;
    private View rootView;

    private ImageView documentImage;
    private TextView overlayTitle;

    /**
     * Set in onAttach only when the host context implements CloseListener and cleared in onDetach;
     * closeSession calls it without a null check.
     */
    private CloseListener closeListener;
    /**
     * Each handler binds to the looper of the thread that constructs the fragment; hide,
     * auto-hide, timer and delay handlers are cleared in onDestroyView, capture and delay handlers
     * in onPause.
     */
    private Handler hideHandler = new Handler();
    private Handler autoHideHandler = new Handler();
    private Handler timerHandler = new Handler();
    private Handler delayHandler = new Handler();
    Handler uiHandler = new Handler();
    Handler captureHandler = new Handler();
    private Handler instructionHandler = new Handler();

    /**
     * Replaced by a new instance on each onStart through startCameraPreview and set to null in
     * onDestroyView; it stays as it was when focusView or cameraView is missing.
     */
    public Fotoapparat camera;

    /**
     * Reads the camera's parameters asynchronously and, when focus is in neither continuous mode,
     * switches back to the first continuous mode the device supports; does nothing while camera is
     * null.
     */
    Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {

                camera.getCurrentParameters().whenDone((CameraParameters cameraParameters) -> {

                    // A null parameters result skips the switch but still re-enables touches
                    // below.
                    if (cameraParameters != null && (!cameraParameters.getFocusMode().equals(FocusMode.ContinuousFocusPicture.INSTANCE) && !cameraParameters.getFocusMode().equals(FocusMode.ContinuousFocusVideo.INSTANCE))) {

                        // The field is copied and checked again because onDestroyView can set
                        // camera to null before this asynchronous callback arrives.
                        Fotoapparat c = camera;

                        if (c != null) {
                            c.updateConfiguration(
                                    UpdateConfiguration.builder()
                                            .focusMode(
                                                    SelectorsKt.firstAvailable(
                                                            FocusModeSelectorsKt.continuousFocusPicture(),
                                                            FocusModeSelectorsKt.continuousFocusVideo()
                                                    )
                                            )
                                            .build()
                            );
                        }

                    }
                    // Tap-to-focus is re-armed whichever focus mode the camera is in.
                    touchEnabled.set(true);
                });

            }
        }
    };

    // while false, touches on the focus view are consumed
    AtomicBoolean touchEnabled = new AtomicBoolean(true);

    /**
     * Edges of the outline rectangle drawn by the custom shape, in parent pixels; each
     * CapturedFrame also stores them.
     */
    private int cropLeft;
    private int cropTop;
    private int cropRight;
    private int cropBottom;


    /**
     * Crop rectangle handed to ImageUtils.cropPhoto with the preview size; it stays zero until
     * updatePreviewMargins runs while a custom shape is present.
     */
    private int cropBottomValue;
    private int cropTopValue;
    private int cropRightValue;
    private int cropLeftValue;

    private final int dpOffset = 5;

    private CurrentStepUIViewModel currentStep;

    /**
     * Sizes the document frame on the first draw after setDocumentRatio, when rootView has real
     * dimensions; a ratio of -1 leaves it registered and doing nothing.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {

            if (documentRatio != -1) {

                int width = rootView.getWidth();
                int height = rootView.getHeight();

                // Only the left and top offsets of the visible area are used below, turned into
                // fractions of the root size.
                RectF documentRatioRect = CameraDisplayHelpers.getVisibleArea(
                        width,
                        height,
                        documentRatio);

                // For a 1080 x 1920 root whose visible area starts at left 54 and top 500, the
                // fractions are 0.05 and about 0.2604.
                double leftMarginPercentage = documentRatioRect.left / width;
                double topMarginPercentage = documentRatioRect.top / height;

                // Without a frame image nothing is laid out, yet the listener is still removed
                // below.
                if (documentImage != null) {

                    updatePreviewMargins(leftMarginPercentage, topMarginPercentage, documentRatio);
                }


                // Removing it after one pass stops later frames from redoing the layout;
                // setDocumentRatio adds it again for a new ratio.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);


            }
            // Returning true lets the current frame draw.
            return true;
        }
    };

    /**
     * Title ids of the latest step, kept so the capture reset observer can reapply the layout;
     * null until the first step arrives.
     */
    private int[] sessionInfoIds;
    /**
     * Replaced by each step's frame ratio through setDocumentRatio, and passed to cropPhoto when a
     * photo is cropped.
     */
    private double documentRatio = 1.436781644821167;

    /**
     * Drives the sheet from drag progress: opening past 0.7 sets state 3 and swaps in the
     * instruction text, closing below 0.3 sets state 4 and restores the session title and capture
     * button. Offsets in between and a null direction change nothing.
     */
    TopSheetBehavior.TopSheetCallback topSheetCallback = new TopSheetBehavior.TopSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset, @Nullable Boolean isOpening) {
            if (isOpening != null) {
                if (isOpening) {
                    if (slideOffset > 0.7) {
                        topSheetBehavior.setState(3);
                        expandArrow.setImageResource(R.drawable.gallaza_expand_less);
                        sessionInfoText.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        doneButton.setVisibility(View.GONE);
                        backTextViewInstructions.setVisibility(View.GONE);
                        backImageInstructions.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the button's space in the layout, so
                        // views constrained to it do not move.
                        takePictureButton.setVisibility(View.INVISIBLE);
                        // The sheet becomes clickable when expanded and unclickable when
                        // collapsed, so its collapsing click listener stops reacting once it is
                        // closed.
                        topSheet.setClickable(true);
                    }
                } else if (slideOffset < 0.3) {
                    topSheetBehavior.setState(4);
                    expandArrow.setImageResource(R.drawable.gallaza_expand_more);
                    sessionInfoText.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.INVISIBLE);
                    backTextViewInstructions.setVisibility(View.VISIBLE);
                    backImageInstructions.setVisibility(View.VISIBLE);
                    takePictureButton.setVisibility(View.VISIBLE);
                    topSheet.setClickable(false);
                }
            }
        }
    };


    /**
     * Each firstAvailable selector takes the first option the device supports, so anti-banding
     * falls back from auto to 60 Hz, 50 Hz, then none, and focus from continuous picture to
     * continuous video, auto, then fixed. The result is stored in cameraConfiguration.
     */
    private void buildCameraConfig(FrameProcessor frameProcessor){

        cameraConfiguration = CameraConfiguration.builder()
                .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
                .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
                .frameProcessor(frameProcessor)
                .antiBandingMode(

                        SelectorsKt.firstAvailable(
                                AntiBandingModeSelectorsKt.auto(),
                                AntiBandingModeSelectorsKt.hz60(),
                                AntiBandingModeSelectorsKt.hz50(),
                                AntiBandingModeSelectorsKt.none()
                        )
                )
                .focusMode(
                        SelectorsKt.firstAvailable(
                                FocusModeSelectorsKt.continuousFocusPicture(),
                                FocusModeSelectorsKt.continuousFocusVideo(),
                                FocusModeSelectorsKt.autoFocus(),
                                FocusModeSelectorsKt.fixed()
                        )
                )
                .build();

    }
    /**
     * Looks up every view in the inflated layout; focusView and the frame image may be absent and
     * are null-checked later, but the shapes layout is made visible unconditionally, so the layout
     * must contain it.
     */
    private void bindViews(View rootView) {
        instructionPager = rootView.findViewById(R.id.instructionViewPager);
        expandArrow = rootView.findViewById(R.id.expandArrow);
        nextButton = rootView.findViewById(R.id.nextPageButton);
        previousButton = rootView.findViewById(R.id.previousPageButton);
        doneButton = rootView.findViewById(R.id.donePageButton);
        topSheet = rootView.findViewById(R.id.top_sheet);
        topSheetLayout = rootView.findViewById(R.id.gallaza_topsheet_layout);
        titleView = rootView.findViewById(R.id.instructionTitle);
        textView = rootView.findViewById(R.id.instructionText);
        cameraView = rootView.findViewById(R.id.cameraView);
        showImageLayout = rootView.findViewById(R.id.showImageLayout);
        sessionInfoText = rootView.findViewById(R.id.camera_session_information_text_view);
        takePictureButton = rootView.findViewById(R.id.takePictureButton);
        backImageInstructions = rootView.findViewById(R.id.backImage_instructions);
        backTextViewInstructions = rootView.findViewById(R.id.back_text_view_instructions);
        customShapesLayout = rootView.findViewById(R.id.custom_shapes);
        customShapesLayout.setVisibility(View.VISIBLE);
        resultsLayout = rootView.findViewById(R.id.results_background);
        focusView = rootView.findViewById(R.id.fotoapparat_focus);
        documentImage = rootView.findViewById(R.id.imageView);
        overlayTitle = rootView.findViewById(R.id.document_overlay_title);
        if (focusView != null) {
            focusView.setVisibility(View.VISIBLE);
        }
        customFocusView = rootView.findViewById(R.id.custom_focus);

    }

    /**
     * For each non-null step the order matters: the instruction enum is stored first because
     * applyInstructionLayout reads it back, and setDocumentRatio schedules the frame layout for
     * the next draw.
     */
    private void observeCurrentStep() {

        cameraViewModel.getCurrentStepUIViewModel()
                .observe(getViewLifecycleOwner(), currentStepUIViewModel -> {

                    if (currentStepUIViewModel != null) {

                        this.currentStep = currentStepUIViewModel;
                        instructionViewModel.setInstructionEnum(currentStepUIViewModel.getInstrcutionEnum());
                        updateSessionInfo(currentStepUIViewModel.getSessionInformationTitle());
                        setDocumentRatio(currentStepUIViewModel.getDocumentCameraFrameRatio());
                        updateOverlayTitle(currentStepUIViewModel.getOverlayTitle());
                        // Instructions load only for steps that need them and only while attached,
                        // because loading needs a Context.
                        if (currentStepUIViewModel.getInstrcutionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED && getContext() != null) {
                            instructionViewModel.loadInstructions(getContext());
                            // The previous step's observer goes first, so each emission sets up the pager once.
                            instructionViewModel.getInstructionsLiveData().removeObservers(getViewLifecycleOwner());
                            instructionViewModel.getInstructionsLiveData().observe(getViewLifecycleOwner(), new Observer<List<InstructionModel>>() {
                                @Override
                                public void onChanged(@Nullable List<InstructionModel> incomingInstructions) {
                                    // The pager is rebuilt from scratch for every list the
                                    // LiveData emits.
                                    instructions = incomingInstructions;
                                    setupInstructionPager();
                                }
                            });
                        }



                        // Kept for the capture reset observer, which reapplies the layout without
                        // a new step; applyInstructionLayout must run before setBackClickListeners
                        // because it assigns backImage and backTextView.
                        sessionInfoIds = currentStepUIViewModel.getSessionInformationTitle();
                        applyInstructionLayout(sessionInfoIds);
                        setBackClickListeners();

                    }

                });

    }

    /**
     * A non-null literal string in the second slot wins; otherwise the first slot is read as a
     * string resource id. Returns early when the overlay title view is missing, but title itself
     * must be non-null.
     */
    private void updateOverlayTitle(Pair<Integer, String> title) {
        if (overlayTitle == null) {
            return;
        }
        if (title.getSecond() != null) {
            overlayTitle.setText(title.getSecond());
        } else {
            overlayTitle.setText(getResources().getString(title.getFirst()));
        }
    }

    // titleIds[0] is a plain title, titleIds[1] (when set) is the part placed inside the default title
    private void updateSessionInfo(int[] titleIds) {
        // Writes to whichever view sessionInfoText currently points at, which a passport step
        // moves to the instructions text view; the array needs at least two entries.
        if (titleIds[1] == 0) {
            sessionInfoText.setText(getResources().getString(titleIds[0]));
        } else {
            sessionInfoText.setText(buildSessionInfoText(getResources().getString(titleIds[1])));
        }
    }

    /**
     * Shows the session and overlay titles, then mirrors two view model flags onto the capture
     * button and the frame image; null values leave the views unchanged.
     */
    private void observeCameraState() {
        sessionInfoText.setVisibility(View.VISIBLE);
        overlayTitle.setVisibility(View.VISIBLE);

        cameraViewModel.getTakePictureButtonVisible().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            @SuppressLint("RestrictedApi")
            public void onChanged(@Nullable Boolean visible) {
                if (visible != null) {
                    takePictureButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        cameraViewModel.getDocumentFrameVisible().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean visible) {
                if (visible != null) {
                    documentImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Turns the fractions back into pixels against the frame image's own parent, which can differ
     * in size from rootView, and sets equal margins on opposite sides. The crop values and the
     * shape rectangle are refreshed only when the shapes layout has a first child; otherwise the
     * method returns after the margins and the old crop values remain.
     */
    private void updatePreviewMargins(double leftMarginPercentage, double topMarginPercentage, double ratio) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) documentImage.getLayoutParams();
        ConstraintLayout parent = (ConstraintLayout) documentImage.getParent();
        int width = parent.getWidth();
        int height = parent.getHeight();
        // With a 1080 x 1920 parent and fractions 0.05 and 0.2604, the int casts give margins of
        // 54 and 499 pixels.
        int horizontalMargin = (int) (parent.getWidth() * leftMarginPercentage);
        int verticalMargin = (int) (parent.getHeight() * topMarginPercentage);
        params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        documentImage.setLayoutParams(params);

        View customShape = getCustomShape();
        if (customShape == null) {
            return;
        }
        // Only a CustomViewHolder receives the rectangle; other shape views go straight to the
        // crop values.
        if (customShape instanceof CustomViewHolder) {
            CustomViewHolder holder = (CustomViewHolder) customShape;
            calculateCropRectangle(width, height, horizontalMargin, verticalMargin);
            holder.setValuesForRectangle(cropLeft, cropTop, cropRight, cropBottom);
            holder.invalidate();
        }
        calculateCropValues(verticalMargin, horizontalMargin, height, width);
    }

    // area of the preview that is cropped out of the taken photo
    private void calculateCropValues(int verticalMargin, int horizontalMargin, int height, int width) {
        // With height 1920, width 1080, vertical margin 499 and horizontal margin 54, top is 445
        // and bottom is 1920 - 998 + 108 = 1030, while left and right always span 0 to 1080.
        cropTopValue = verticalMargin - horizontalMargin;
        cropBottomValue = height - verticalMargin * 2 + horizontalMargin * 2;
        this.cropRightValue = width;
        cropLeftValue = 0;
    }

    // rectangle drawn by the custom shape, widened by 5dp on each side
    private void calculateCropRectangle(int width, int height, int horizontalMargin, int verticalMargin) {
        // cropLeft starts from the right-hand side and cropRight from the left margin, and each
        // edge moves outward. If 5dp converts to 10 px, width 1080 and margin 54 give 1036 and 44,
        // swapped to left 44 and right 1036; a vertical margin of 499 on height 1920 gives top 489
        // and bottom 1431.
        cropLeft = width - horizontalMargin + DpToPixelConverter.dpToPx(5);
        cropRight = horizontalMargin - DpToPixelConverter.dpToPx(5);
        cropBottom = height - verticalMargin + DpToPixelConverter.dpToPx(5);
        cropTop = verticalMargin - DpToPixelConverter.dpToPx(5);
        int left = cropLeft;
        int right = cropRight;
        // Without the swap, left would exceed right whenever the margin is less than half the
        // width.
        if (left > right) {
            cropRight = left;
            cropLeft = right;
        }
    }

    /**
     * Only the first child counts; an empty or missing layout gives null.
     */
    private View getCustomShape() {
        if (customShapesLayout != null && customShapesLayout.getChildAt(0) != null) {
            return customShapesLayout.getChildAt(0);
        }
        return null;
    }

    /**
     * The instruction-layout back controls always close the session. The plain ones do so only
     * when instructions are off and the plain back text is visible, and that same check on
     * backTextView also guards the image. Runs for every step and replaces the earlier listeners.
     */
    private void setBackClickListeners() {
        backTextViewInstructions.setOnClickListener(view -> closeSession());
        if (!instructionsEnabled && backTextView.getVisibility() == View.VISIBLE) {
            backTextView.setOnClickListener(view -> closeSession());
        }
        backImageInstructions.setOnClickListener(view -> closeSession());
        if (!instructionsEnabled && backTextView.getVisibility() == View.VISIBLE) {
            backImage.setOnClickListener(view -> closeSession());
        }
    }

    /**
     * Null values leave the button's enabled state unchanged.
     */
    private void observeButtonEnabled() {
        cameraViewModel.getTakePictureButtonEnabled().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean enabled) {
                if (enabled != null) {
                    takePictureButton.setEnabled(enabled);
                }
            }
        });
    }

    private void setFocusClickListener() {
        if (focusView != null) {
            focusView.setOnClickListener(new TapToFocusClickListener(this));
        }
    }

    /**
     * Pending captureHandler work, such as a posted recording runnable, is dropped and the
     * capture, detection and processing flags are cleared before the photo is requested.
     */
    private void setTakePictureListener() {
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureHandler.removeCallbacksAndMessages(null);
                cameraViewModel.setCaptureInProgress(false);
                cameraViewModel.setDetectionActive(false);
                cameraViewModel.postProcessingFlag(false);
                if (getActivity() != null) {
                    takePicture();
                }
            }
        });
    }

    /**
     * Posts only when getPartnerInfo().getRecordIdentification() is true; using captureHandler
     * lets the capture button and onPause cancel it.
     */
    private void startRecordingIfEnabled() {
        if (cameraViewModel.getPartnerInfo().getRecordIdentification()) {
            captureHandler.post(new DocumentFrameRecordingRunnable(this));
        }
    }

    /**
     * Joins three coloured parts: the two default title strings around the document name padded
     * with spaces. With instructions every part is white; otherwise the outer parts are black and
     * the name white. Without an activity the builder is returned empty.
     */
    private SpannableStringBuilder buildSessionInfoText(String documentName) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (getActivity() == null) {
            builder.append("");
            return builder;
        }
        if (instructionsEnabled) {
            builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaWhite)),
                    getResources().getString(R.string.document_tutorial_title_default_part_0)));
            builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaWhite)),
                    " " + documentName + " "));
            builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaWhite)),
                    getResources().getString(R.string.document_tutorial_title_default_part_2)));
            return builder;
        }
        builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaBlack)),
                getResources().getString(R.string.document_tutorial_title_default_part_0)));
        builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaWhite)),
                " " + documentName + " "));
        builder.append(colorize(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.gallazaBlack)),
                getResources().getString(R.string.document_tutorial_title_default_part_2)));
        return builder;
    }

    /**
     * The span covers the whole text; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either end
     * from taking the colour.
     */
    private SpannableString colorize(ForegroundColorSpan span, String text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(span, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Uses white for the instructions layout and the plain-layout colours otherwise; does nothing
     * when detached.
     */
    private void applyTextColors() {
        if (getActivity() == null) {
            return;
        }
        if (instructionsEnabled) {
            sessionInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.gallazaWhite));
        } else {
            sessionInfoText.setTextColor(ContextCompat.getColor(getActivity(), R.color.gallazaBlack));
        }
        // From API 22 the icon is tinted through DrawableCompat; older versions mutate the
        // drawable first, so the colour filter does not alter other users of the same drawable
        // state.
        if (Build.VERSION.SDK_INT >= 22) {
            if (instructionsEnabled) {
                DrawableCompat.setTint(backImageInstructions.getDrawable(),
                        ContextCompat.getColor(getActivity(), R.color.gallazaWhite));
            } else {
                DrawableCompat.setTint(backImageInstructions.getDrawable(),
                        ContextCompat.getColor(getActivity(), R.color.gallazaDocumentsCameraSessionBackArrowColor));
            }
        } else if (instructionsEnabled) {
            backImageInstructions.getDrawable().mutate()
                    .setColorFilter(ContextCompat.getColor(getActivity(), R.color.gallazaWhite), PorterDuff.Mode.SRC_IN);
        } else {
            backImageInstructions.getDrawable().mutate()
                    .setColorFilter(ContextCompat.getColor(getActivity(), R.color.gallazaDocumentsCameraSessionBackArrowColor),
                            PorterDuff.Mode.SRC_IN);
        }
        if (instructionsEnabled) {
            backTextViewInstructions.setTextColor(getResources().getColor(R.color.gallazaWhite));
        } else {
            backTextViewInstructions.setTextColor(getResources().getColor(R.color.gallazaDocumentsCameraSessionBackTextViewColor));
        }
    }

    /**
     * Needs topSheet from bindViews and instructionHelper from onCreate; it must precede
     * setupListeners, which registers the slide callback on the behaviour created here.
     */
    private void setupTopSheet() {
        topSheetBehavior = TopSheetBehavior.from(topSheet);
        instructionHelper.resizeInstructionViews(getContext(), textView, titleView, instructionPager);
    }

    /**
     * Replaces the adapter with one over the current list, and an offscreen limit above the page
     * count keeps every page alive. When the stored enum needs instructions, the sheet is set to
     * state 3 after 500 ms through instructionHandler, which the capture reset clears.
     */
    private void setupInstructionPager() {
        TabLayout dotsLayout = rootView.findViewById(R.id.viewpager_dots);
        instructionsAdapter = new InstructionPagerAdapter(getChildFragmentManager(), instructions, titleView, textView, instructions.size());
        instructionPager.setOffscreenPageLimit(instructions.size() + 1);
        // 20dp of gap between pages, converted with convertDpToPx.
        instructionPager.setPageMargin(convertDpToPx(20));
        instructionPager.setAdapter(instructionsAdapter);
        dotsLayout.setupWithViewPager(instructionPager, true);
        if (instructionViewModel.getInstructionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED) {
            instructionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topSheetBehavior.setState(3);
                }
            }, 500L);
        }
    }

    /**
     * Shows either the top sheet or the plain back controls according to instructionsEnabled.
     * Passport steps always use the sheet: the plain controls hide, the title is re-rendered in
     * white on the instructions text view, and the sheet is set to state 3 after 500 ms.
     */
    private void applyInstructionLayout(int[] titleIds) {
        if (instructionsEnabled) {
            backImage = rootView.findViewById(R.id.backImage);
            backTextView = rootView.findViewById(R.id.back_text_view);
            backImage.setVisibility(View.GONE);
            backTextView.setVisibility(View.GONE);
        } else {
            topSheet.setVisibility(View.GONE);
            backImage = rootView.findViewById(R.id.backImage);
            backTextView = rootView.findViewById(R.id.back_text_view);
            backImage.setVisibility(View.VISIBLE);
            backTextView.setVisibility(View.VISIBLE);
        }
        if (instructionViewModel.getInstructionEnum() == InstructionEnum.PASSPORT) {
            backImage.setVisibility(View.GONE);
            backTextView.setVisibility(View.GONE);
            topSheet.setVisibility(View.VISIBLE);
            sessionInfoText.setVisibility(View.GONE);
            // Reassigning the field moves every later title update, font and colour change onto
            // the instructions view; the old view is hidden first.
            sessionInfoText = rootView.findViewById(R.id.camera_session_information_text_view_instructions);
            sessionInfoText.setVisibility(View.VISIBLE);
            if (titleIds[1] == 0) {
                sessionInfoText.setText(getResources().getString(titleIds[0]));
            } else {
                sessionInfoText.setText(buildSessionInfoText(getResources().getString(titleIds[1])));
            }
            sessionInfoText.setTextColor(Color.WHITE);
            backTextViewInstructions.setTextColor(Color.WHITE);
            // requireNonNull throws if the fragment is no longer attached.
            DrawableCompat.setTint(backImageInstructions.getDrawable(),
                    ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gallazaWhite));
            instructionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topSheetBehavior.setState(3);
                }
            }, 500L);
        }
    }

    /**
     * Resets the pager controls to the first-page look, with next shown and previous hidden; the
     * done button is left as it is.
     */
    private void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Wraps forward past the end and clamps backward at zero. With 4 pages, page 3 with step 1
     * gives 4 % 4 = 0, and page 0 with step -1 gives -1, clamped to 0. The adapter must be set and
     * non-empty, since a zero count throws in the modulo.
     */
    private int getNextPageIndex(int step) {
        int currentItem = instructionPager.getCurrentItem();
        int count = Objects.requireNonNull(instructionPager.getAdapter()).getCount();
        int nextItem = currentItem + step;
        if (nextItem < 0) {
            return 0;
        }
        return Math.abs(nextItem % count);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        // The frame processor exists only while attached; otherwise buildCameraConfig receives
        // null.
        if (getActivity() != null) frameProcessor = new FrameCaptureProcessor(getActivity());
        buildCameraConfig(frameProcessor);


        // The view models are scoped to the activity, so the same instances are shared with the
        // host; the requireNonNull calls below throw when detached.
        livenessViewModel = ViewModelProviders.of(getActivity()).get(LivenessesViewModel.class);
        cameraViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(CameraViewModel.class);
        instructionViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(InstructionViewModel.class);
        instructionHelper = new InstructionsLayoutHelper();
    }

    /**
     * Builds, but does not start, a camera bound to cameraView; onResume starts it. Returns early
     * when detached or when either view is missing.
     */
    public void startCameraPreview() {

        FragmentActivity activity = getActivity();

        if (!isAdded() || activity == null) return;

        if (focusView != null && cameraView != null) {

            camera = Fotoapparat
                    .with(getActivity())
                    .into(cameraView)
                    .previewScaleType(ScaleType.CenterCrop)
                    .previewResolution(ResolutionSelectorsKt.highestResolution())
                    .lensPosition(LensPositionSelectorsKt.back())
                    .focusMode(SelectorsKt.firstAvailable(
                            FocusModeSelectorsKt.continuousFocusPicture(),
                            FocusModeSelectorsKt.continuousFocusVideo(),
                            FocusModeSelectorsKt.autoFocus(),
                            FocusModeSelectorsKt.fixed()
                    ))
                    .focusView(focusView)
                    .photoResolution(ResolutionSelectorsKt.highestResolution())
                    .frameProcessor(frameProcessor)
                    .cameraErrorCallback(error -> {
                        // The error flag passed on equals the result of nextDocumentRetryAttempt.
                        if (cameraViewModel.nextDocumentRetryAttempt()) {
                            cameraViewModel.setCameraError(true);
                        } else {
                            cameraViewModel.setCameraError(false);
                        }
                    }).build();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The current step is read synchronously: when one is present and needs instructions,
        // instructionsEnabled is set and the title moves to the instructions text view.
        // cameraViewModel must already exist from onCreate.
        rootView = inflater.inflate(R.layout.gallaza_camera_preview_session_fragment_with_instructions,container,false);

        previewHolder = rootView.findViewById(R.id.previewHolder);

        if (cameraViewModel.getCurrentStepUIViewModel().getValue() != null
                && cameraViewModel.getCurrentStepUIViewModel().getValue().getInstrcutionEnum() != InstructionEnum.INSTRUCTION_NOT_NEEDED) {
            instructionsEnabled = true;
            bindViews(rootView);
            sessionInfoText = rootView.findViewById(R.id.camera_session_information_text_view_instructions);
        } else {
            bindViews(rootView);
        }


        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // applyTextColors depends on instructionsEnabled from onCreateView, and setupTopSheet on
        // the views bound there.
        cameraViewModel.postProcessingFlag(true);
        applyTextColors();
        setupTopSheet();

    }

    /**
     * Stores the ratio and registers the pre-draw listener again, so the frame and crop values are
     * recomputed on the next draw; the float widens to double.
     */
    public void setDocumentRatio(float documentRatio) {

        if (focusView != null) {
            focusView.setVisibility(View.VISIBLE);
        }
        if (customFocusView != null) {
            customFocusView.setEnabled(true);
        }

        this.documentRatio = documentRatio;

        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a context implementing CloseListener is kept; any other host leaves closeSession
        // without a listener.
        if (context instanceof CloseListener) {
            closeListener = (CloseListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (closeListener != null) {
            closeListener = null;
        }
    }



    /**
     * Wires the capture button and custom fonts first, then the focus touch filter, the observers
     * and setupListeners, which needs topSheetBehavior from onViewCreated. Fonts are applied only
     * when the controller has settings.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTakePictureListener();

        if ((com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController.getInstance().getSettings() != null)) {
           com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings settings = com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController.getInstance().getSettings();
            applyCustomFonts(settings.getCustomRegularFont(), settings.getCustomBoldTypeFace());

        }

        // intercept touches while touchEnabled is false
        if (focusView != null) {
            // Every path with touches enabled returns false, so the event reaches the focus view's
            // own handling and click listener; only disabled touches are consumed.
            focusView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (touchEnabled.get()) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (cameraViewModel.getLoadingStatus().getValue() != null
                                    && !cameraViewModel.getLoadingStatus().getValue()) {

                                if (touchEnabled.get()) {
                                    return false;
                                }
                            }
                        }
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }
        setFocusClickListener();
        observeCameraState();
        observeButtonEnabled();
        observeCurrentStep();
        setupListeners();

    }


    public void setupListeners() {
        cameraViewModel.isLivenessPendingLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean documentNavigate) {
                // A true signal restarts recording when it is enabled and resets the pager
                // buttons.
                if (documentNavigate != null && documentNavigate) {
                        startRecordingIfEnabled();
                        showNextButton();

                }
            }
        });

        cameraViewModel.getCaptureResetSignal().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean documentNavigate) {
                if (documentNavigate != null && documentNavigate) {
                        startRecordingIfEnabled();
                        instructionPager.setCurrentItem(0);
                        showNextButton();
                        applyInstructionLayout(sessionInfoIds);
                        // This runs after applyInstructionLayout, so it also cancels any delayed
                        // expand that call just posted, as well as one from setupInstructionPager.
                        instructionHandler.removeCallbacksAndMessages(null);

                }
            }
        });

        // Needs topSheetBehavior from setupTopSheet.
        topSheetBehavior.setTopSheetCallback(topSheetCallback);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility is decided from the page before the move, and count - 2 means the
                // move lands on the last page, so done replaces next. With 4 pages, a press on
                // page 2 shows done and moves to 3; a press on page 3 wraps to 0 through
                // getNextPageIndex.
                if (instructionPager.getCurrentItem() == 0) {
                    previousButton.setVisibility(View.INVISIBLE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
                if (instructionPager.getCurrentItem() == instructionsAdapter.getCount()-2) {
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
                instructionPager.setCurrentItem(getNextPageIndex(1), true);
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the page moves first and the previous button's visibility follows the new
                // position.
                instructionPager.setCurrentItem(getNextPageIndex(-1), true);
                if (instructionPager.getCurrentItem() == 0) {
                    previousButton.setVisibility(View.INVISIBLE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topSheetBehavior.setState(4);
            }
        });

        instructionPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The index must fall inside instructions, so the list and the adapter have to
                // match; on the last page done replaces next.
                titleView.setText(instructions.get(i).getInstructionTitle());
                textView.setText(instructions.get(i).getInstructionText());
                if (i == 0) {
                    previousButton.setVisibility(View.INVISIBLE);
                } else {
                    previousButton.setVisibility(View.VISIBLE);
                }
                if (i == instructionsAdapter.getCount() - 1) {
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        

        expandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between states 3 and 4.
                if (topSheetBehavior.getState() == 3) {
                    topSheetBehavior.setState(4);
                } else {
                    topSheetBehavior.setState(3);
                }
            }
        });

        topSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topSheetBehavior.setState(4);
            }
        });
    }


    /**
     * Does not capture directly: it hands the frame processor a callback, and the bitmap and
     * rotation it later delivers are wrapped as a BitmapPhoto for onPhotoTaken. Nothing happens
     * while camera is null.
     */
    public void takePicture() {
        if (camera != null) {

            frameProcessor.setBitmapCallback(new FrameCaptureProcessor.BitmapCallback() {
                @Override
                public void onBitmapFrame(Bitmap bitmap, int rotation, String orientation) {

                    BitmapPhoto photoResult = new BitmapPhoto(bitmap, rotation);

                    onPhotoTaken(photoResult);
                }
            });

        }

    }

    /**
     * Pixel size of cameraView, which is zero before layout.
     */
    public CameraViewSize getPreviewSize() {

        return new CameraViewSize(cameraView.getWidth(), cameraView.getHeight());

    }


    /**
     * The work moves to the UI thread because LiveData.setValue must run on the main thread.
     * Attachment and cameraView are checked again inside, since the fragment can detach or lose
     * its view before the runnable runs.
     */
    public void onPhotoTaken(@NonNull final BitmapPhoto photoResult) {

        if (cameraView == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || cameraView == null) {
                    return;
                }


                // The rectangle comes from calculateCropValues, the size from cameraView and the
                // ratio from the current step; if no custom shape was ever present, the rectangle
                // is all zeros.
                Bitmap croppedFrameBitmap = ImageUtils.cropPhoto(
                        photoResult,
                        getPreviewSize(),
                        new RectF(
                                cropLeftValue,
                                cropTopValue,
                                cropRightValue,
                                cropBottomValue
                        ),
                        documentRatio);


                // The frame also carries the outline edges, passed in the order right, left, top,
                // bottom.
                CapturedFrame capturedFrame = new CapturedFrame(
                        croppedFrameBitmap,
                        cameraViewModel.getCurrentStep(),
                        cropRight,
                        cropLeft,
                        cropTop,
                        cropBottom);


                cameraViewModel.setCapturedFrame(capturedFrame);
                // The navigate signal is set after the frame is stored, so observers of the signal
                // can read the new frame.
                cameraViewModel.getDocumentNavigateSignal().setValue(true);

            }
        });


    }

    /**
     * closeSession always passes true as the confirmation flag.
     */
    public interface CloseListener {
        void onCloseRequested(boolean enableConfirmationPrompt);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggingHelper.FrgamentsInfo("onDestroyDocumentCameraSession");
        LoggingHelper.FrgamentsInfo("onDocumentCameraDestroy");
    }

    /**
     * camera must be non-null here. Clearing the capture and delay handlers cancels pending
     * recording and the delayed start from onResume, and both the capture-in-progress and
     * session-paused flags are set false.
     */
    @Override
    public void onPause() {
        super.onPause();
        camera.stop();
        captureHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        cameraViewModel.setCaptureInProgress(Boolean.valueOf(false));
        cameraViewModel.setSessionPaused(Boolean.valueOf(false));
        LoggingHelper.FrgamentsInfo("onDocumentCameraPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        LoggingHelper.FrgamentsInfo("onDocumentCameraStop");
        LoggingHelper.onStop(DocumentCameraFragment.class.getSimpleName());

    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh camera is built on every start and started later in onResume.
        startCameraPreview();
        LoggingHelper.FrgamentsInfo("onDocumentCameraStart");
        LoggingHelper.onStart(DocumentCameraFragment.class.getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the pager buttons, then starts the camera and recording 100 ms later.
        showNextButton();
        LoggingHelper.FrgamentsInfo("onDocumentCameraResume");

        // Posted on delayHandler, which onPause clears, so a pause within the delay keeps the
        // camera stopped.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.start();
                    startRecordingIfEnabled();
                }

            }
        }, 100);

    }

    /**
     * Unregisters the pre-draw listener and sheet callback, drops view and camera references, and
     * clears the host's support action bar. The host must be a CameraPreviewActivity, or the cast
     * throws. It then empties the shapes layout and cancels handler work.
     */
    @Override
    public void onDestroyView() {

        if (preDrawListener != null) rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

        LoggingHelper.onDestroyView(DocumentCameraFragment.class.getSimpleName());
        super.onDestroyView();

        if (topSheetBehavior != null) {
            topSheetBehavior.setTopSheetCallback((TopSheetBehavior.TopSheetCallback) null);
        }

        focusView = null;
        cameraView = null;
        camera = null;
        backTextViewInstructions = null;

        if (preDrawListener != null) {
            rootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        showImageLayout = null;
        sessionInfoText = null;
        takePictureButton = null;
        ((CameraPreviewActivity) getActivity()).setSupportActionBar(null);
        if (customShapesLayout != null) {
            // Children are removed from the last index down, so each removal leaves the indices
            // still to visit valid.
            for (int i = customShapesLayout.getChildCount() - 1; i >= 0; i -= 1) {
                if (customShapesLayout.getChildAt(i) != null) {
                    customShapesLayout.removeViewAt(i);
                }
            }
            customShapesLayout = null;
        }

        hideHandler.removeCallbacksAndMessages(null);
        autoHideHandler.removeCallbacksAndMessages(null);
        timerHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);

    }

    public void closeSession() {
        // Needs a CloseListener set in onAttach.
        closeListener.onCloseRequested(true);
    }

    /**
     * Only the bold face is used, on the back text, overlay title and session title; a null bold
     * face leaves all three fonts unchanged.
     */
    public void applyCustomFonts(Typeface customRegularFont, Typeface customBoldFont) {
        if (customBoldFont == null) {
            return;
        }

        backTextViewInstructions.setTypeface(customBoldFont);
        overlayTitle.setTypeface(customBoldFont);
        sessionInfoText.setTypeface(customBoldFont);
    }

    public int convertDpToPx(int dp) {
        // Scales by the horizontal physical dpi over the 160 dpi baseline and rounds, so at 320
        // xdpi 20dp gives 40 px; an attached activity is needed.
        return Math.round(dp * (getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

}
