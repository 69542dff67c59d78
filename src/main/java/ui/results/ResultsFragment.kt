/*
 * Shows the outcome of an identification attempt. It picks a layout, binds its views, then watches
 * two LiveData streams from an activity-scoped CameraViewModel: one carries result resources and
 * one carries errors. A LOADING result puts the three step placeholders into a loading state. A
 * SUCCESS result marks each step, and once processingStatus is FINISHED it hands the response to
 * handleIdentificationStatus, which sets title, subtitle and icons and passes a response or an
 * error back to the view model. Host apps can replace layouts, icons and a button title by
 * resource name, and these are used only when found. onCreate, onCreateView and onActivityCreated
 * must run in that order, because the observers need both the view model and the bound views.
 */
package ui.results

import app.identify.api.Resource
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDelegate
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaResultsSubtitleUISettings
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallaza.idenfysdk.core.networking.Status
import com.gallazaSdk.R

import java.util.Locale
import java.util.Objects

/**
 * [Fragment] class for displaying results data.
 */
class ResultsFragment : ViewLifecycleFragment() {
    /**
     * Assigned in onCreate from the activity's ViewModelProviders, so other fragments of the same
     * activity share this instance; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraViewModel: CameraViewModel
    private var retrying = false

    /**
     * close button when showing the results
     */
    private var closeButton: Button? = null

    /**
     * Per-step placeholder images and progress bars for the face, front and back steps. They stay
     * null when the inflated layout lacks the id, and every write uses a safe call, so a missing
     * view is skipped rather than crashing.
     */
    private var facePlaceholder: ImageView? = null
    private var frontPlaceholder: ImageView? = null
    private var backPlaceholder: ImageView? = null
    private var backProgressBar: ProgressBar? = null
    private var faceProgressBar: ProgressBar? = null
    private var frontProgressBar: ProgressBar? = null
    /**
     * Receives the host-supplied spinner through Glide in showLoading, and is set to GONE once a
     * success or error result is shown.
     */
    private var customSpinner: ImageView? = null
    private var customResultsImage: AppCompatImageView? = null
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null

    /**
     * horizontal progress bar, hidden once processing is finished or failed
     */
    private var horizontalProgressBar: ProgressBar? = null

    /**
     * titles for retake steps
     */
    private var frontDocumentText: TextView? = null
    private var backPhotoText: TextView? = null
    private var facePhotoText: TextView? = null
    private var subtitleText: TextView? = null

    /**
     * Kept so onDestroy can dismiss the manual-review dialog if it is still open.
     */
    private var dialog: AlertDialog? = null
    /**
     * Drawable ids looked up by name in the host app's package during onActivityCreated; 0 means
     * no such drawable. For error and success a 0 falls back to the built-in drawable, while a 0
     * loading id leaves the placeholders showing their current image.
     */
    private var errorSpinnerId: Int = 0
    private var successSpinnerId: Int = 0
    private var loadingSpinnerId: Int = 0

    /**
     * Handles each result emission. LOADING shows the loading state. SUCCESS with data updates the
     * step icons, and when processing has finished it settles the outcome. Any other status, or
     * SUCCESS with null data, changes nothing here.
     */
    private val resultsObserver = object: Observer<Resource<AuthenticationResultResponseInternal>>{
        override fun onChanged(response: Resource<AuthenticationResultResponseInternal>?) {
            // A null emission, such as a cleared LiveData value, is ignored.
            if(response == null){
                return;
            }
            val status = response.status
            // The subtitle settings are read fresh from the controller on every emission, so
            // settings changed at runtime apply to the next result.
            if(status == Status.LOADING){
                updateSubtitle(status,
                    GallazaController.getInstance().settings.gallazaUISettings
                        .gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings)
                showLoading()
                return
            }
            val data = response.data
            if (status == Status.SUCCESS && data != null) {
                // Runs on every successful emission, even before processing is finished, so each
                // step's icon switches as soon as its flag arrives.
                updateRetakeSteps(data)
                // The check ignores case. Any status other than FINISHED, or a null status, keeps
                // the horizontal bar running and waits for a later emission.
                if (data.processingStatus != null && data.processingStatus.equals("FINISHED", ignoreCase = true)) {
                    cameraViewModel.c(data)
                    // Steps still without a flag are marked as errors unless the status is
                    // REVIEWING. During manual review they keep spinning until the dialog's OK
                    // button hides the progress bars.
                    if (data.identificationStatus == null || !data.identificationStatus.equals(GallazaIdentificationStatus.REVIEWING.getStatus(), ignoreCase = true)) {
                        showRetakeSteps(data)
                    }

                    horizontalProgressBar?.visibility = View.INVISIBLE
                    // With no identificationStatus the horizontal bar is hidden, but no outcome is
                    // reported to the view model.
                    if (data.identificationStatus != null) {
                        handleIdentificationStatus(
                            data, GallazaController.getInstance().settings.gallazaIdentificationResultsSettings,
                            GallazaController.getInstance().settings
                                .gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings
                        )
                    }
                }
            }
        }

    }

    /**
     * Captured in onAttach when the host context implements it, and cleared in onStop and
     * onDetach.
     */
    interface ResultsListener {

    }

    /**
     * Complements updateRetakeSteps once processing has finished: only steps whose flag is still
     * null are touched, getting a hidden progress bar and the error icon. For FRONT=true,
     * BACK=null and FACE=false, only the back placeholder changes here, since the other two were
     * already set by updateRetakeSteps.
     */
    private fun showRetakeSteps(data: AuthenticationResultResponseInternal) {
        if (data.retakeSteps.FRONT == null) {
            if (frontProgressBar?.visibility == View.VISIBLE) {
                frontProgressBar?.visibility = View.INVISIBLE
            }

            if (errorSpinnerId != 0) {
                frontPlaceholder?.setImageResource(errorSpinnerId)
            } else {
                frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.BACK == null) {
            if (backProgressBar?.visibility == View.VISIBLE) {
                backProgressBar?.visibility = View.INVISIBLE
            }

            if (errorSpinnerId != 0) {
                backPlaceholder?.setImageResource(errorSpinnerId)
            } else {
                backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }

        if (data.retakeSteps.FACE == null) {
            if (faceProgressBar?.visibility == View.VISIBLE) {
                faceProgressBar?.visibility = View.INVISIBLE
            }

            if (errorSpinnerId != 0) {
                facePlaceholder?.setImageResource(errorSpinnerId)
            } else {
                facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
            }
        }
    }

    /**
     * Branches on identificationStatus, matched without regard to case. APPROVED, DENIED that was
     * not shown and SUSPECTED fall through to the final cameraViewModel.a(response). REVIEWING
     * returns after opening the dialog. DENIED that was shown returns early, and so does any
     * unrecognised status. A DENIED response with no errorMessage is reported as it is.
     */
    private fun handleIdentificationStatus(response: AuthenticationResultResponseInternal, gallazaIdentificationResultsSettings: GallazaIdentificationResultsSettings,
                                           gallazaResultsSubtitleUISettings: GallazaResultsSubtitleUISettings) {
        // Assigned only in the unrecognised-status branch below.
        var statusError: GallazaError?
        val sDefSystemLanguage: String
        if (response.identificationStatus.equals(GallazaIdentificationStatus.APPROVED.getStatus(), ignoreCase = true)) {
            if (gallazaIdentificationResultsSettings.isSuccessResultsViewVisible) {
                updateSubtitle(Status.SUCCESS, gallazaResultsSubtitleUISettings)
                showSuccess("")
            }
        } else if (response.identificationStatus.equals(GallazaIdentificationStatus.DENIED.getStatus(), ignoreCase = true)) {
            // A two-letter language code such as "en" or "lt", used by showLocalizedError to pick
            // which translation of errorMessage to show.
            sDefSystemLanguage = Locale.getDefault().language
            // A denial with no message is passed to the view model unchanged, and nothing on
            // screen is updated.
            if (response.errorMessage == null) {
                cameraViewModel.a(response)
                return
            }

            // When the retry view is disabled, execution falls through to the shared
            // cameraViewModel.a(response) call at the end, with errorMessage left as received.
            if (gallazaIdentificationResultsSettings.isRetryErrorResultsViewVisible) {

                // attemptsLeft is compared as the exact string "0". When it matches and the error
                // view is hidden, the server's message is overwritten with fixed text in four
                // languages before the response is passed on.
                if (!gallazaIdentificationResultsSettings.isErrorResultsViewVisible && response.attemptsLeft == "0") {
                    //if SDK client does not want to show error layout and maximum attempt count is reached
                    response.errorMessage = ErrorMessage("Too many attempts!",
                        "Per daug bandymų!",
                        "Слишком много попыток!",
                        "Zbyt wiele prób!")
                    cameraViewModel.a(response)
                    return
                }

                updateSubtitle(Status.ERROR, gallazaResultsSubtitleUISettings)
                // Shows the message with a retry button and returns, so the shared final call is
                // skipped; what happens next depends on the button press in showErrorWithRetry.
                showLocalizedError(sDefSystemLanguage, response.errorMessage, response)
                return
            }

        } else if (response.identificationStatus.equals(GallazaIdentificationStatus.SUSPECTED.getStatus(), ignoreCase = true)) {
            // SUSPECTED only changes the title and subtitle, and only when the error view is
            // enabled. The outcome is still passed on by the shared call below.
            if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                titleText?.setText(R.string.gallaza_identification_results_title_identification_status_error)
                updateSubtitle(Status.SUCCESS, gallazaResultsSubtitleUISettings)
            }
        } else if (response.identificationStatus.equals(GallazaIdentificationStatus.REVIEWING.getStatus(), ignoreCase = true)) {
            // The response reaches the view model only when the user presses the dialog's OK
            // button, not here.
            showManualReviewDialog(response)

            return
        } else {
            // The cast to a nullable AuthenticationResultResponseInternal is needed because c also
            // takes a Boolean (see showSuccess), so a bare null would be ambiguous.
            cameraViewModel.c(null as AuthenticationResultResponseInternal?)
            if (gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
                updateSubtitle(Status.ERROR, gallazaResultsSubtitleUISettings)
                titleText?.setText(R.string.gallaza_identification_results_title_identification_status_error)
            }

            //if status is not recognized
            statusError = GallazaError(GallazaErrorResponse(ErrorsHelper.MALFORMED_JSON_IDENTIFIER,

                    activity!!.application.resources.getString(R.string.MALFORMED_JSON_MESSAGE)
            ))
            cameraViewModel.a(statusError)
            return

        }

        // Shared tail for APPROVED, SUSPECTED, and a DENIED response with a message whose retry
        // view is disabled.
        cameraViewModel.a(response)
    }

    /**
     * Does nothing when the fragment is not attached to an activity, so the response is never
     * delivered in that case.
     */
    private fun showManualReviewDialog(response: AuthenticationResultResponseInternal?) {
        val context = activity

        if (context != null) {
            val alertDialogBuilder = AlertDialog.Builder(context)

            alertDialogBuilder.setTitle(context.resources.getString(R.string.gallaza_alert_title_manual_reviewing_information))
            alertDialogBuilder.setMessage(context.resources.getString(R.string.gallaza_alert_message_manual_reviewing_information))

            alertDialogBuilder.setPositiveButton(context.resources.getString(R.string.gallaza_alert_positive_button_manual_reviewing_information), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // On OK the step spinners left running by the REVIEWING path are hidden, and
                    // the response is posted with setValue. That call is valid only on the main
                    // thread, which is where dialog clicks arrive.
                    hideProgressBars()
                    cameraViewModel
                        .H()
                        .setValue(response)
                    dialog.dismiss()
                }
            })


            dialog = alertDialogBuilder.create()
            dialog?.show()

            // The dialog can't be cancelled by back press or an outside touch, so the OK button is
            // the only way to deliver the response.
            dialog?.setCancelable(false)

            val okButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)

            // getButton returns the button only after show() has created the dialog's views, which
            // is why the colour is set after showing.
            okButton?.setTextColor(resources.getColor(R.color.gallazaColorAccent))
        }
    }

    /**
     * Turns an error from the view model into an on-screen message, looking up the text by the
     * error's identifier.
     */
    private val errorObserver = object :Observer<GallazaError>{
        override fun onChanged(response: GallazaError?) {
            if(response==null){
                return
            }
            // With the error view disabled, the error is neither shown nor handled here.
            if(!GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible){
                //do not propagate further error
                return
            }
            //notify user that there was an error displayed
            val errrorMessageFromIdentifier = ErrorsHelper.getErrrorMessageFromIdentifier(Objects.requireNonNull(activity),
                response.gallazaErrorResponse.identifier)
            showError(errrorMessageFromIdentifier)
        }
    }

    private var resultsListener: ResultsListener? = null

    interface RetryListener {
        fun onRetry(retry: Boolean?)
    }

    private var retryListener: RetryListener? = null

    /**
     * Bound to viewLifecycleOwner so the observer goes away with the view and is not added twice
     * when the view is recreated; the !! requires a view to exist, so this must run after
     * onCreateView.
     */
    private fun observeResults() {
        val data = cameraViewModel.m()
        data.observe(viewLifecycleOwner!!, resultsObserver)
    }
    private fun observeErrors(){
        cameraViewModel.D()
            .observe(viewLifecycleOwner!!, errorObserver) }

    /**
     * Matching is exact and case-sensitive, and extra entries are allowed. For example,
     * ["FRONT","FACE","BACK","DOC"] gives true, while ["FRONT","FACE"] gives false and selects the
     * passport layout.
     */
    private fun hasAllSteps(steps: List<String>): Boolean {
        return steps.contains("FACE") && steps.contains("FRONT") && steps.contains("BACK")
    }

    /**
     * Each step's retake flag can be null, false or true. Null leaves the placeholder untouched,
     * false shows the error icon, and true shows the success icon. An icon found in the host app
     * under ic_gallaza_spinner_error or ic_gallaza_spinner_success replaces the SDK default.
     */
    private fun updateRetakeSteps(data: AuthenticationResultResponseInternal) {
        // Each step is checked on its own. A FRONT flag of false hides its bar and sets the error
        // icon; the next block handles true. A null flag passes both blocks untouched.
        if (data.retakeSteps.FRONT != null) {
            if (!data.retakeSteps.FRONT!!) {
                frontProgressBar?.visibility = View.INVISIBLE

                if (errorSpinnerId != 0) {
                    frontPlaceholder?.setImageResource(errorSpinnerId)
                } else {
                    frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
                }
            }
        }

        if (data.retakeSteps.FRONT != null) {
            if (data.retakeSteps.FRONT!!) {
                frontProgressBar?.visibility = View.INVISIBLE

                if (successSpinnerId != 0) {
                    frontPlaceholder?.setImageResource(successSpinnerId)
                } else {
                    frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
                }
            }
        }

        if (data.retakeSteps.FACE != null) {
            if (!data.retakeSteps.FACE!!) {
                faceProgressBar?.visibility = View.INVISIBLE

                if (errorSpinnerId != 0) {
                    facePlaceholder?.setImageResource(errorSpinnerId)
                } else {
                    facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
                }
            }
        }

        if (data.retakeSteps.FACE != null) {
            if (data.retakeSteps.FACE!!) {
                faceProgressBar?.visibility = View.INVISIBLE

                if (successSpinnerId != 0) {
                    facePlaceholder?.setImageResource(successSpinnerId)
                } else {
                    facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
                }
            }
        }

        if (data.retakeSteps.BACK != null) {
            if (!data.retakeSteps.BACK!!) {
                backProgressBar?.visibility = View.INVISIBLE

                if (errorSpinnerId != 0) {
                    backPlaceholder?.setImageResource(errorSpinnerId)
                } else {
                    backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
                }
            }
        }

        if (data.retakeSteps.BACK != null) {
            if (data.retakeSteps.BACK!!) {
                backProgressBar?.visibility = View.INVISIBLE

                if (successSpinnerId != 0) {
                    backPlaceholder?.setImageResource(successSpinnerId)
                } else {
                    backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_success_spinner_state)
                }
            }
        }
    }

    /**
     * The text is always replaced for LOADING, SUCCESS and ERROR. Visibility uses the first
     * matching setting: the per-status visible flag, then gone, then invisible; if none is set,
     * the current visibility stays. Other Status values change nothing. subtitleText is bound only
     * for custom layouts, so with standard layouts this is a no-op.
     */
    private fun updateSubtitle(
        status: Status,
        gallazaResultsSubtitleUISettings: GallazaResultsSubtitleUISettings
    ) {
        if (status == Status.LOADING) {
            subtitleText?.text = gallazaResultsSubtitleUISettings.loadingSubtitle
            if (gallazaResultsSubtitleUISettings.isVisibleOnLoading) {
                subtitleText?.visibility = View.VISIBLE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsGone) {
                subtitleText?.visibility = View.GONE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        } else if (status == Status.SUCCESS) {
            subtitleText?.text = gallazaResultsSubtitleUISettings.successSubtitle
            if (gallazaResultsSubtitleUISettings.isVisibleOnSuccess) {
                subtitleText?.visibility = View.VISIBLE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsGone) {
                subtitleText?.visibility = View.GONE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        } else if (status == Status.ERROR) {
            subtitleText?.text = gallazaResultsSubtitleUISettings.errorSubtitle
            if (gallazaResultsSubtitleUISettings.isVisibleOnError) {
                subtitleText?.visibility = View.VISIBLE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsGone) {
                subtitleText?.visibility = View.GONE
            } else if (gallazaResultsSubtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Progress bars are shown on every LOADING emission, so a later result must hide them again
     * through updateRetakeSteps, showRetakeSteps or hideProgressBars.
     */
    private fun showLoading() {
        //show custom spinner or default spinner if exists
        if (customSpinner != null && GallazaController.getInstance().settings.customResultsViewSpinner != null) {
            // Any Glide failure is caught and printed, so the loading state still appears with
            // whatever image the spinner view already holds.
            try {
                Glide.with(Objects.requireNonNull(activity))
                    .load(GallazaController.getInstance().settings.customResultsViewSpinner)
                    .into(customSpinner!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        backProgressBar?.visibility = View.VISIBLE
        frontProgressBar?.visibility = View.VISIBLE
        faceProgressBar?.visibility = View.VISIBLE

        // Without a host loading drawable, the placeholders keep their previous image, which may
        // be an earlier error or success icon.
        if (loadingSpinnerId != 0) {
            frontPlaceholder?.setImageResource(loadingSpinnerId)
            backPlaceholder?.setImageResource(loadingSpinnerId)
            facePlaceholder?.setImageResource(loadingSpinnerId)
        }
    }

    /**
     * Sets the success title and passes true to c; the custom image is swapped only when both the
     * custom image and spinner views exist in the layout.
     */
    private fun showSuccess(message: String?) {
        titleText?.text = resources.getString(R.string.gallaza_identification_results_title_identification_status_success)
        cameraViewModel.c(true)
        if (customResultsImage != null && customSpinner != null) {
            customSpinner?.visibility = View.GONE
            customResultsImage?.setBackgroundDrawable(
                ContextCompat.getDrawable(Objects.requireNonNull(activity),
                    R.drawable.gallaza_ic_identification_results_custom_success_spinner_state)
            )
        }
    }

    /**
     * Shows the error text and turns closeButton into a retry button whose click decides the
     * outcome: the original response, a too-many-attempts error, or a retry request to the host.
     */
    private fun showErrorWithRetry(
        message: String,
        response: AuthenticationResultResponseInternal
    ) {
        customResultsImage?.setImageDrawable(ContextCompat.getDrawable(activity!!,
            R.drawable.gallaza_ic_identification_results_custom_error_spinner_state))
        customSpinner?.visibility = View.GONE
        closeButton?.visibility = View.VISIBLE

        // A host string named thank_repeat replaces the button title when present; otherwise the
        // SDK's proceed title is used.
        val buttonTitleResourceId = resources.getIdentifier("thank_repeat", "string", context!!.packageName)

        if (buttonTitleResourceId != 0) {
            closeButton?.text = resources.getString(buttonTitleResourceId)
        } else {
            closeButton?.text = resources.getString(R.string.gallaza_identification_results_proceed_button_title)
        }

        titleText?.setText(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionText?.visibility = View.VISIBLE
        descriptionText?.text = message
        closeButton?.setOnClickListener {
            retrying = true
            // With retrying disabled in settings, the press forwards the original denied response
            // unchanged, and the host is not asked to retry.
            if(!GallazaController.getInstance()
                    .settings.gallazaIdentificationResultsSettings.isRetryingIdentificationAvailable){
                //send original error received if retry is not available
                cameraViewModel.a(response)
                return@setOnClickListener
            }
            // The check ignores case. With no attempts left, a TOO_MANY_REATTEMPTS error is sent
            // instead of retrying, and only while an activity is attached; otherwise the press
            // does nothing.
            if (response.attemptsLeft.equals("0", ignoreCase = true)) {

                val context = activity

                if (context != null) {
                    cameraViewModel.
                        a(GallazaError(
                        GallazaErrorResponse(
                            ErrorsHelper.TOO_MANY_REATTEMPTS_IDENTIFIER,

                            activity!!.getResources()
                                .getString(R.string.TOO_MANY_REATTEMPTS_MESSAGE)
                        ),false))
                }

                return@setOnClickListener
            }
            // Each further press repeats the same checks, so more than one retry request can reach
            // the host.
            retryListener?.onRetry(true)
        }
    }

    private fun hideProgressBars() {
        backProgressBar?.visibility = View.INVISIBLE
        frontProgressBar?.visibility = View.INVISIBLE
        faceProgressBar?.visibility = View.INVISIBLE
    }

    /**
     * Marks all three steps as failed, stops every progress indicator, and hides closeButton, so
     * this error view offers no retry.
     */
    private fun showError(message: String) {
        customResultsImage?.setImageDrawable(
            ContextCompat.getDrawable(activity!!,
                R.drawable.gallaza_ic_identification_results_custom_error_spinner_state)
        )
        customSpinner?.visibility = View.GONE
        hideProgressBars()

        closeButton?.visibility = View.INVISIBLE
        horizontalProgressBar?.visibility = View.INVISIBLE

        if (errorSpinnerId != 0) {
            facePlaceholder?.setImageResource(errorSpinnerId)
        } else {
            facePlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        if (errorSpinnerId != 0) {
            backPlaceholder?.setImageResource(errorSpinnerId)
        } else {
            backPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        if (errorSpinnerId != 0) {
            frontPlaceholder?.setImageResource(errorSpinnerId)
        } else {
            frontPlaceholder?.setImageResource(R.drawable.gallaza_ic_identification_results_error_spinner_state)
        }

        titleText?.setText(R.string.gallaza_identification_results_title_identification_status_error)
        descriptionText?.visibility = View.VISIBLE
        descriptionText?.text = message
    }

    /**
     * Chooses the translation by language code, and any unlisted language falls back to English:
     * "de" shows errorMessage.en, while "lt" shows errorMessage.lt.
     */
    private fun showLocalizedError(
        locale: String,
        errorMessage: ErrorMessage,
        response: AuthenticationResultResponseInternal
    ) {
        when (locale) {
            "en" ->
                showErrorWithRetry(errorMessage.en, response)

            "ru" ->
                showErrorWithRetry(errorMessage.ru, response)

            "pl" ->
                showErrorWithRetry(errorMessage.pl, response)

            "lt" ->
                showErrorWithRetry(errorMessage.lt, response)

            else ->
                showErrorWithRetry(errorMessage.en, response)
        }
    }

    /**
     * Vector support from resources is enabled before super.onCreate; activity!! throws if the
     * fragment is not yet attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        cameraViewModel = ViewModelProviders.of(activity!!)[CameraViewModel::class.java]
    }

    /**
     * Layout choice: a custom layout setting uses the host's
     * fragment_identification_results_custom_view if it exists, or else the built-in custom
     * layout. Otherwise, a missing document config from r() or one with all three steps uses the
     * all-types layout, and any other step list uses the passport layout. Each non-custom choice
     * first tries a host override by name.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        //check if custom layout is used, if custom is used and layout id is present, use custom view, else use standard
        val view: View
        if (GallazaController.getInstance().settings.isCustomIdentificationLayout) {
            val customLayoutId =
                context!!.resources.getIdentifier("fragment_identification_results_custom_view", "layout", context!!.packageName)
            view = if (customLayoutId == 0) {
                inflater.inflate(
                    R.layout.gallaza_identification_results_custom_fragment_layout,
                    container,
                    false
                )
            } else {
                inflater.inflate(
                    customLayoutId,
                    container,
                    false
                )
            }

            // Only this branch binds the subtitle view, so the standard layouts leave subtitleText
            // null.
            subtitleText = view.findViewById(R.id.gallaza_identification_results_subtitle)
        } else {
            if (cameraViewModel.r() == null) {
                //use default layout, because dtc is not present
                val layoutId =
                    context!!.resources.getIdentifier("authentication_resut_with_steps_id", "layout", context!!.packageName)

                view = if (layoutId != 0) {
                    inflater.inflate(
                        layoutId,
                        container,
                        false
                    )
                } else {
                    inflater.inflate(
                        R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout,
                        container,
                        false
                    )
                }
            } else {
                // The !! is safe only because the same call returned non-null just above; the step
                // list decides between the passport and all-types layouts.
                val dtc = cameraViewModel.r()!!

                //check if all steps exist, otherwise the passport layout is used
                if (!hasAllSteps(dtc.originalStepList)) {

                    val layoutId =
                        context!!.resources.getIdentifier("authentication_resut_with_steps_passport", "layout", context!!.packageName)

                    view = if (layoutId != 0) {
                        inflater.inflate(
                            layoutId,
                            container,
                            false
                        )
                    } else {
                        inflater.inflate(
                            R.layout.gallaza_identification_results_with_steps_for_passport_fragment_layout,
                            container,
                            false
                        )
                    }
                } else {
                    val layoutId =
                        context!!.resources.getIdentifier("authentication_resut_with_steps_id", "layout", context!!.packageName)

                    view = if (layoutId != 0) {
                        inflater.inflate(
                            layoutId,
                            container,
                            false
                        )
                    } else {
                        //otherwise return standard default one
                        inflater.inflate(
                            R.layout.gallaza_identification_resuts_with_steps_for_all_types_fragment_layout,
                            container,
                            false
                        )
                    }
                }
            }
        }

        // Binding runs before returning the view, so every view field is set before
        // onActivityCreated registers the observers.
        bindViews(view)

        return view

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The override ids are resolved before the observers are registered, so every result
        // delivered later is drawn with them.
        errorSpinnerId = context!!.resources.getIdentifier("ic_gallaza_spinner_error", "drawable", context!!.packageName)
        loadingSpinnerId = context!!.resources.getIdentifier("ic_gallaza_spinner_loading", "drawable", context!!.packageName)
        successSpinnerId = context!!.resources.getIdentifier("ic_gallaza_spinner_success", "drawable", context!!.packageName)

        observeResults()
        observeErrors()
        cameraViewModel.h(true)

        // Fonts apply only to views the layout contains; the title uses getGallazaBold while the
        // others use getGallazaFont.
        if (GallazaController.getInstance().settings != null) {
            val settings = GallazaController.getInstance().settings
            descriptionText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            titleText?.typeface = settings.getGallazaBold(FontEnum.DEFAULT_BOLD)
            backPhotoText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            frontDocumentText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            facePhotoText?.typeface = settings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        }
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.LogLifecycleInfo("onStartAuthenticationResults")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.LogLifecycleInfo("onResumeAuthenticationResults")
    }

    /**
     * Only resultsListener is cleared here; retryListener stays set, so a retry press after the
     * fragment returns to the foreground still reaches the host.
     */
    override fun onStop() {
        super.onStop()
        LoggingHelper.LogLifecycleInfo("onStoptAuthenticationResults")

        resultsListener = null
    }

    /**
     * Dismissing here keeps the manual-review dialog from outliving the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        LoggingHelper.LogLifecycleInfo("onDestroyidentificationResultsFragment")
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.LogLifecycleInfo("onPauseAuthenticationResults")
    }

    /**
     * The two interfaces are checked separately, so a host activity may implement either one,
     * both, or neither; a listener it does not implement stays null.
     */
    override fun onAttach(context: Context?) {
        if (context is ResultsListener) {
            resultsListener = context
        }

        if (context is RetryListener) {
            retryListener = context
        }
        super.onAttach(context)
    }

    /**
     * Clears resultsListener but leaves retryListener set.
     */
    override fun onDetach() {
        super.onDetach()
        resultsListener = null
    }


    /**
     * Each field is left null when the layout lacks that id. closeButton starts hidden and becomes
     * visible only in showErrorWithRetry.
     */
    private fun bindViews(view: View) {
        backPlaceholder = view.findViewById(R.id.back_pr_bar_place_holder);
        horizontalProgressBar = view.findViewById(R.id.horizontal_progress_bar);
        customSpinner = view.findViewById(R.id.custom_loading_spinner);
        customResultsImage = view.findViewById(R.id.custom_results_image_view);
        backPhotoText = view.findViewById(R.id.back_photo_text_view);
        frontDocumentText = view.findViewById(R.id.front_document_text_view);
        facePhotoText = view.findViewById(R.id.face_photo_text_view);
        frontPlaceholder = view.findViewById(R.id.front_pr_bar_place_holder);
        facePlaceholder = view.findViewById(R.id.face_pr_bar_place_holder);
        titleText= view.findViewById(R.id.titleTextView);
        descriptionText = view.findViewById(R.id.descriptionTextView);
        backProgressBar = view.findViewById(R.id.progressBarBack);
        faceProgressBar = view.findViewById(R.id.progressBarFace);
        frontProgressBar = view.findViewById(R.id.progressBarFront);
        closeButton = view.findViewById(R.id.btnClose);
        closeButton?.setVisibility(View.INVISIBLE);
    }
}
