/*
 * Shows the outcome of an identity check and reacts to it. It observes an activity-scoped
 * CameraViewModel for authentication results and errors. While a result loads it shows spinners
 * for the front, back and face steps. Once processing is finished it marks each step as passed or
 * failed and routes by identification status to an approved view, a failed view, a retry prompt or
 * a manual-review dialog, usually handing the result back to the view model. The view model must
 * be fetched in onCreate before onCreateView reads it, and observers are attached in
 * onActivityCreated, after bindViews has filled the view fields.
 */
package app.results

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
import app.network.Resource2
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

/**
 * View fields stay null until onCreateView binds them, and the chosen layout may lack some views,
 * so most accesses are null-checked; title, description and close button are assumed present.
 */
class AuthenticationResultsFragment : ViewLifecycleFragment() {

    /**
     * Set in onAttach when the host implements ResultsListener and cleared again in onStop and
     * onDetach.
     */
    private var hostListener: ResultsListener? = null
    /**
     * Obtained from the activity, so it is the same instance other fragments of that activity see;
     * every later !! relies on onCreate having run first.
     */
    private var viewModel: CameraViewModel? = null
    private var retryListener: RetryListener? = null
    /**
     * Set to true when the retry button shown by showRetryableError is tapped.
     */
    private var retrying = false
    private var backPlaceholder: ImageView? = null
    private var horizontalProgressBar: ProgressBar? = null
    private var loadingSpinner: ImageView? = null
    private var resultsImage: AppCompatImageView? = null
    private var backPhotoText: TextView? = null
    private var frontDocumentText: TextView? = null
    private var facePhotoText: TextView? = null
    private var subtitleText: TextView? = null
    private var frontPlaceholder: ImageView? = null
    private var facePlaceholder: ImageView? = null
    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var backProgressBar: ProgressBar? = null
    private var faceProgressBar: ProgressBar? = null
    private var frontProgressBar: ProgressBar? = null
    private var closeButton: Button? = null
    /**
     * Kept so onDestroyView can dismiss the manual-review dialog and it does not outlive the
     * fragment's view.
     */
    private var resultDialog: AlertDialog? = null

    /**
     * Observes with the view lifecycle owner, so the subscription is tied to the current view
     * rather than to the fragment.
     */
    private fun observeAuthResults() {
        // get the live data
        val authResultLiveData = viewModel!!.authResultLiveData
        authResultLiveData.observe(viewLifecycleOwner!!, authResultObserver)
    }

    /**
     * For each of front, face and back, a non-null flag hides that step's spinner and sets a
     * success icon for true or an error icon for false. A null flag is left alone here;
     * showMissingStepErrors handles it once processing is finished. Example: front=true,
     * face=false, back=null gives a front tick, a face error, and a back spinner still running.
     * Being called on every successful emission, it lets steps update one by one.
     */
    private fun updateRetakeStepIcons(authenticationResultResponse: AuthenticationResultResponseInternal) {
        // failed front
        if (authenticationResultResponse.retakeSteps.front != null && !authenticationResultResponse.retakeSteps.front) {
            if (frontProgressBar != null) {
                frontProgressBar!!.visibility = View.INVISIBLE
            }
            if (frontPlaceholder != null) {
                frontPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
        // successful front
        if (authenticationResultResponse.retakeSteps.front != null && authenticationResultResponse.retakeSteps.front!!) {
            if (frontProgressBar != null) {
                frontProgressBar!!.visibility = View.INVISIBLE
            }
            if (frontPlaceholder != null) {
                frontPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_success)
            }
        }
        // failed face
        if (authenticationResultResponse.retakeSteps.face != null && !authenticationResultResponse.retakeSteps.face) {
            if (faceProgressBar != null) {
                faceProgressBar!!.visibility = View.INVISIBLE
            }
            if (facePlaceholder != null) {
                facePlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
        // successful face
        if (authenticationResultResponse.retakeSteps.face != null && authenticationResultResponse.retakeSteps.face!!) {
            if (faceProgressBar != null) {
                faceProgressBar!!.visibility = View.INVISIBLE
            }
            if (facePlaceholder != null) {
                facePlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_success)
            }
        }
        // failed back
        if (authenticationResultResponse.retakeSteps.back != null && !authenticationResultResponse.retakeSteps.back) {
            if (backProgressBar != null) {
                backProgressBar!!.visibility = View.INVISIBLE
            }
            if (backPlaceholder != null) {
                backPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
        // successful back
        if (authenticationResultResponse.retakeSteps.back != null && authenticationResultResponse.retakeSteps.back!!) {
            if (backProgressBar != null) {
                backProgressBar!!.visibility = View.INVISIBLE
            }
            if (backPlaceholder != null) {
                backPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_success)
            }
        }
    }

    /**
     * Treats a step whose flag is still null as failed, but only when that step's progress bar
     * exists in the inflated layout; without the bar, the step's icon is not touched. The
     * visibility check only hides a bar that is currently visible.
     */
    private fun showMissingStepErrors(authenticationResultResponse: AuthenticationResultResponseInternal) {
        // failed front
        if (authenticationResultResponse.retakeSteps.front == null && frontProgressBar != null) {
            if (frontProgressBar!!.visibility == View.VISIBLE) {
                frontProgressBar!!.visibility = View.INVISIBLE
            }
            if (frontPlaceholder != null) {
                frontPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
        // failed back
        if (authenticationResultResponse.retakeSteps.back == null && backProgressBar != null) {
            if (backProgressBar!!.visibility == View.VISIBLE) {
                backProgressBar!!.visibility = View.INVISIBLE
            }
            if (backPlaceholder != null) {
                backPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
        // failed face
        if (authenticationResultResponse.retakeSteps.face == null && faceProgressBar != null) {
            if (faceProgressBar!!.visibility == View.VISIBLE) {
                faceProgressBar!!.visibility = View.INVISIBLE
            }
            if (facePlaceholder != null) {
                facePlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
            }
        }
    }

    /**
     * Matches the status case-insensitively against the approved, denied, suspected and reviewing
     * strings; anything else is treated as a malformed response. Most branches finish by passing
     * the result to setRetakeAuthResult. The reviewing branch defers that to the dialog button,
     * and the unknown branch clears the auth result and posts an error instead.
     */
    private fun handleIdentificationStatus(authenticationResultResponse: AuthenticationResultResponseInternal,
            identificationResultsSettings: GallazaIdentificationResultsSettings,
            resultsSubtitleUISettings: GallazaResultsSubtitleUISettings) {
        // The approved view is only shown when the settings allow it, but the result is passed on
        // either way.
        if (authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.APPROVED.getStatus(), ignoreCase = true)) {
            if (identificationResultsSettings.isSuccessResultsViewVisible) {
                updateSubtitle(Status.SUCCESS, resultsSubtitleUISettings)
                showApprovedState("")
            }

            // pass the result on to the view model
            viewModel!!.setRetakeAuthResult(authenticationResultResponse)
        } else if (authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.DENIED.getStatus(), ignoreCase = true)) {
            // Two-letter language code of the device locale, for example "lt", used later to pick
            // the error text.
            val currentLocale = Locale.getDefault().language

            // show the right error message
            if (authenticationResultResponse.errorMessage == null) {
                // A DENIED result with no error message has nothing to show, so it is passed on as
                // it is.
                viewModel!!.setRetakeAuthResult(authenticationResultResponse)
                return
            } else {
                // With the retry error view enabled, the user may see the error and retry;
                // otherwise the result goes straight on.
                if (identificationResultsSettings.isRetryErrorResultsViewVisible) {
                    // no attempts left and the error view is hidden
                    if (!identificationResultsSettings.isErrorResultsViewVisible && authenticationResultResponse.attemptsLeft == "0") {
                        // Replaces the server's message with a fixed message in four languages
                        // before passing the result on, so whoever consumes it sees this text. The
                        // check is an exact string match, so attemptsLeft "0" matches but "00" or
                        // null does not.
                        authenticationResultResponse.errorMessage = ErrorMessage("Too many attempts!", "Per daug bandymų!", "Слишком много попыток!", "Zbyt wiele prób!")
                        viewModel!!.setRetakeAuthResult(authenticationResultResponse)
                        return
                    } else {
                        // show the retryable error
                        updateSubtitle(Status.ERROR, resultsSubtitleUISettings)
                        // localize the error message
                        showLocalizedErrorMessage(currentLocale, authenticationResultResponse.errorMessage, authenticationResultResponse)
                    }
                } else {
                    // The retry view is disabled, so nothing is shown here and the result is only
                    // handed on.
                    viewModel!!.setRetakeAuthResult(authenticationResultResponse)
                }
            }
        } else if (authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.SUSPECTED.getStatus(), ignoreCase = true)) {
            // inform user
            if (identificationResultsSettings.isErrorResultsViewVisible) {
                // A suspected result shows the failure title while using the success subtitle
                // settings, and only when the error view is enabled.
                titleText!!.setText(R.string.data_failed)
                updateSubtitle(Status.SUCCESS, resultsSubtitleUISettings)
            }
            viewModel!!.setRetakeAuthResult(authenticationResultResponse)
        } else if (authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.REVIEWING.getStatus(), ignoreCase = true)) {
            // No result is handed to the view model here; the dialog's button does that once the
            // user confirms.
            showManualReviewDialog(authenticationResultResponse)
        } else {
            // Clears the stored result that the observer set just before this call, then posts a
            // malformed-response error. When the error view is enabled, errorObserver receives it
            // and shows the failed state.
            viewModel!!.setAuthResult(null)
            if (identificationResultsSettings.isErrorResultsViewVisible) {
                updateSubtitle(Status.ERROR, resultsSubtitleUISettings)
                titleText!!.setText(R.string.data_failed)
            }

            // report a malformed response
            val gallazaError = GallazaError(GallazaErrorResponse(activity!!.application.applicationContext.resources.getString(R.string.MALFORMED_JSON_IDENTIFIER), activity!!.application.resources.getString(R.string.MALFORMED_JSON_MESSAGE)))
            viewModel!!.postError(gallazaError)
        }
    }

    /**
     * Does nothing if the fragment is detached. The only way out of the dialog is its positive
     * button, which hides the step spinners and writes the result straight into
     * retakeAuthResultLiveData with setValue, so it runs on the main thread.
     */
    private fun showManualReviewDialog(authenticationResultResponse: AuthenticationResultResponseInternal) {
        if (activity == null) {
            return
        }
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(activity!!.resources.getString(R.string.manual_reviewing_informion_title))
        builder.setMessage(activity!!.resources.getString(R.string.manual_reviewing_information_message))
        builder.setPositiveButton(activity!!.resources.getString(R.string.thank_repeat)) { dialog, which ->
            hideProgressBars()
            viewModel!!.retakeAuthResultLiveData.setValue(authenticationResultResponse)
            dialog.dismiss()
        }
        // Cancelable is turned off after show, so back presses and outside taps do not close the
        // dialog.
        resultDialog = builder.create()
        resultDialog?.show()
        resultDialog?.setCancelable(false)
        // AlertDialog creates its buttons only when shown, so the button lookup and recolouring
        // must come after show.
        val positiveButton = resultDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
        if (positiveButton != null) {
            positiveButton.setTextColor(this.resources.getColor(R.color.gallazaColorAccent))
        }
    }

    /**
     * Uses the view lifecycle owner, the same as observeAuthResults.
     */
    private fun observeErrors() {
        // get the live data
        val errorLiveData = viewModel!!.errorLiveData
        errorLiveData.observe(viewLifecycleOwner!!, errorObserver)
    }

    /**
     * A LOADING emission updates the subtitle and shows spinners. Any other emission is ignored
     * unless it is SUCCESS with data; ERROR emissions reach the screen only through errorLiveData.
     * Step icons then update on every success, but the status logic runs only once
     * processingStatus equals FINISHED, case-insensitively.
     */
    private val authResultObserver = Observer<Resource2<AuthenticationResultResponseInternal>> { authResult ->
        if (authResult == null) {
            return@Observer
        }
        if (authResult.status === Status.LOADING) {
            // set subtitle settings
            val resultsSubtitleUISettings = GallazaController.getInstance().settings.gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings
            updateSubtitle(authResult.status, resultsSubtitleUISettings)
            showLoadingState()
        } else {
            val authenticationResultResponse = authResult.data

            if (authResult.status !== Status.SUCCESS || authenticationResultResponse == null) {
                return@Observer
            }

            updateRetakeStepIcons(authenticationResultResponse)

            if (authenticationResultResponse.processingStatus != null && authenticationResultResponse.processingStatus.equals("FINISHED", ignoreCase = true)) {
                // Stores the final result before status handling; the unknown-status branch of
                // handleIdentificationStatus later overwrites it with null.
                viewModel!!.setAuthResult(authenticationResultResponse)
                // A result under review skips missing-step errors, so its unresolved steps are not
                // marked as failed.
                if (!authenticationResultResponse.identificationStatus.equals(GallazaIdentificationStatus.REVIEWING.getStatus(), ignoreCase = true)) {
                    showMissingStepErrors(authenticationResultResponse)
                }

                if (horizontalProgressBar != null) {
                    horizontalProgressBar!!.visibility = View.INVISIBLE
                }

                // With a null status, nothing beyond the icons and the hidden horizontal bar
                // changes.
                if (authenticationResultResponse.identificationStatus != null) {
                    handleIdentificationStatus(authenticationResultResponse, GallazaController.getInstance().settings.gallazaIdentificationResultsSettings, GallazaController.getInstance().settings.gallazaUISettings.gallazaIdentificationResultsUISettings.gallazaResultsSubtitleUISettings)
                }
            }
        }
    }

    /**
     * Turns the error identifier into a user message through ErrorsHelper using the activity. When
     * the error view is disabled, the error is ignored here.
     */
    private val errorObserver = Observer<GallazaError> { gallazaError ->
        if (gallazaError == null) {
            return@Observer
        }
        if (GallazaController.getInstance().settings.gallazaIdentificationResultsSettings.isErrorResultsViewVisible) {
            // show error
            val errorMessage = ErrorsHelper.getErrrorMessageFromIdentifier(activity!!, gallazaError.gallazaErrorResponse.identifier)
            showFailedState(errorMessage)
        }
    }

    /**
     * Enables AppCompat's loading of vector drawables from resources for the icons set later. The
     * view model is fetched before super so it exists before onCreateView reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // set view model
        viewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        super.onCreate(savedInstanceState)
    }

    /**
     * True only when FACE, FRONT and BACK are all present, matched case-sensitively; extra entries
     * are ignored. Example: ["FRONT", "FACE"] returns false, which selects the passport layout.
     */
    fun containsAllSteps(stepsList: List<String>): Boolean {
        return stepsList.contains("FACE") && stepsList.contains("FRONT") && stepsList.contains("BACK")
    }

    /**
     * Default layouts are chosen by the document's step list, and the ID layout is used when no
     * document type is known. Only the custom layout binds subtitleText, so in the default layouts
     * updateSubtitle finds no view and changes nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View
        if (!GallazaController.getInstance().settings.isCustomIdentificationLayout) {
            if (viewModel!!.documentTypeClass != null) {
                if (!containsAllSteps(viewModel!!.documentTypeClass!!.originalStepList)) {
                    view = inflater.inflate(R.layout.authentication_resut_with_steps_passport, container, false)
                } else {
                    view = inflater.inflate(R.layout.authentication_resut_with_steps_id, container, false)
                }
            } else {
                view = inflater.inflate(R.layout.authentication_resut_with_steps_id, container, false)
            }
        } else {
            view = inflater.inflate(R.layout.fragment_identification_results_custom_view,
                    container, false)
            subtitleText = view.findViewById(R.id.gallaza_identification_results_subtitle)
        }

        bindViews(view)
        return view
    }

    /**
     * findViewById returns null for ids missing from the inflated layout, which is why the fields
     * are nullable. The close button is dereferenced with !!, so each layout used here must
     * contain btnClose. The face spinner is made visible from the start.
     */
    private fun bindViews(view: View) {
        backPlaceholder = view.findViewById(R.id.back_pr_bar_place_holder)
        horizontalProgressBar = view.findViewById(R.id.horizontal_progress_bar)
        loadingSpinner = view.findViewById(R.id.custom_loading_spinner)
        resultsImage = view.findViewById(R.id.custom_results_image_view)
        backPhotoText = view.findViewById(R.id.back_photo_text_view)
        frontDocumentText = view.findViewById(R.id.front_document_text_view)
        facePhotoText = view.findViewById(R.id.face_photo_text_view)
        frontPlaceholder = view.findViewById(R.id.front_pr_bar_place_holder)
        facePlaceholder = view.findViewById(R.id.face_pr_bar_place_holder)
        titleText = view.findViewById(R.id.titleTextView)
        descriptionText = view.findViewById(R.id.descriptionTextView)
        backProgressBar = view.findViewById(R.id.progressBarBack)
        faceProgressBar = view.findViewById(R.id.progressBarFace)
        frontProgressBar = view.findViewById(R.id.progressBarFront)
        closeButton = view.findViewById(R.id.btnClose)
        backPlaceholder = view.findViewById(R.id.back_pr_bar_place_holder)
        horizontalProgressBar = view.findViewById(R.id.horizontal_progress_bar)
        frontPlaceholder = view.findViewById(R.id.front_pr_bar_place_holder)
        facePlaceholder = view.findViewById(R.id.face_pr_bar_place_holder)
        titleText = view.findViewById(R.id.titleTextView)
        descriptionText = view.findViewById(R.id.descriptionTextView)
        backProgressBar = view.findViewById(R.id.progressBarBack)
        faceProgressBar = view.findViewById(R.id.progressBarFace)
        frontProgressBar = view.findViewById(R.id.progressBarFront)
        closeButton = view.findViewById(R.id.btnClose)
        if (faceProgressBar != null) {
            faceProgressBar!!.visibility = View.VISIBLE
        }
        // Hidden until showRetryableError reveals it as the retry button.
        closeButton!!.visibility = View.INVISIBLE
    }

    /**
     * For LOADING, SUCCESS and ERROR it sets the matching text, then the visibility. The
     * status-specific visible flag wins, then gone, then invisible; if none is set, the current
     * visibility stays. Example: on error with isVisibleOnError false and visibilitySetAsGone
     * true, the subtitle becomes GONE. Other statuses do nothing.
     */
    fun updateSubtitle(status: Status, subtitleUISettings: GallazaResultsSubtitleUISettings) {
        if (status === Status.LOADING) {
            subtitleText?.setText(subtitleUISettings.loadingSubtitle)
            if (subtitleUISettings.isVisibleOnLoading) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.VISIBLE
                }
            } else if (subtitleUISettings.visibilitySetAsGone) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.GONE
                }
            } else if (subtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        } else if (status === Status.SUCCESS) {
            subtitleText?.setText(subtitleUISettings.successSubtitle)
            if (subtitleUISettings.isVisibleOnSuccess) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.VISIBLE
                }
            } else if (subtitleUISettings.visibilitySetAsGone) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.GONE
                }
            } else if (subtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        } else if (status === Status.ERROR) {
            subtitleText?.setText(subtitleUISettings.errorSubtitle)
            if (subtitleUISettings.isVisibleOnError) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.VISIBLE
                }
            } else if (subtitleUISettings.visibilitySetAsGone) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.GONE
                }
            } else if (subtitleUISettings.visibilitySetAsInvisible) {
                if (subtitleText != null) {
                    subtitleText!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Observers are registered here, after the views are bound. LiveData delivers its latest value
     * to a new active observer, so a result posted earlier is replayed into this view.
     * setResultsVisible(true) tells the shared view model that the results screen is showing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeAuthResults()
        observeErrors()
        viewModel!!.setResultsVisible(true)

        // set custom font if it is applicable
        if (GallazaController.getInstance().settings != null) {
            val identificationSettings = GallazaController.getInstance().settings
            // Description and title are assumed to exist in every layout; the three step labels
            // are optional.
            descriptionText!!.typeface = identificationSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            titleText!!.typeface = identificationSettings.getGallazaBold(FontEnum.DEFAULT_BOLD)
            if (backPhotoText != null) {
                backPhotoText!!.typeface = identificationSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            }
            if (frontDocumentText != null) {
                frontDocumentText!!.typeface = identificationSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            }
            if (facePhotoText != null) {
                facePhotoText!!.typeface = identificationSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            }
        }
    }

    /**
     * When a custom spinner is configured it is loaded into the spinner view with Glide. Any
     * exception is only printed, and the existing spinner stays. It then shows the spinner bar of
     * each of the three steps present.
     */
    fun showLoadingState() {
        if (loadingSpinner != null) {
            if (GallazaController.getInstance().settings.customResultsViewSpinner != null) {
                try {
                    Glide.with(activity!!)
                            .load(GallazaController.getInstance().settings.customResultsViewSpinner)
                            .into(loadingSpinner!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        if (backProgressBar != null) {
            backProgressBar!!.visibility = View.VISIBLE
        }
        if (frontProgressBar != null) {
            frontProgressBar!!.visibility = View.VISIBLE
        }
        if (faceProgressBar != null) {
            faceProgressBar!!.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the approved flag in the view model. The tick icon is only shown when both the results
     * image and the spinner exist, and the spinner is hidden to make room for it.
     */
    fun showApprovedState(response: String) {
        titleText!!.text = this.resources.getString(R.string.data_approved)
        viewModel!!.setApproved(true)

        if (resultsImage != null && loadingSpinner != null) {
            loadingSpinner!!.visibility = View.INVISIBLE
            resultsImage!!.setBackgroundDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_checked))
        }
    }

    override fun onStart() {
        super.onStart()
        LoggingHelper.FrgamentsInfo("onStartAuthenticationResults")
    }

    override fun onResume() {
        super.onResume()
        LoggingHelper.FrgamentsInfo("onResumeAuthenticationResults")
    }

    /**
     * Clears the host listener each time the fragment stops; retryListener is kept.
     */
    override fun onStop() {
        super.onStop()
        LoggingHelper.FrgamentsInfo("onStoptAuthenticationResults")
        if (hostListener != null) {
            hostListener = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LoggingHelper.FrgamentsInfo("onDestroyidentificationResultsFragment")
    }

    /**
     * Dismisses any open manual-review dialog so it is not left attached to a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        resultDialog?.dismiss()
    }

    /**
     * Shows the error text and turns the close button into a retry button. On tap, if retrying is
     * disabled in settings, the result is handed to the view model. If attemptsLeft is "0", a
     * too-many-attempts error is posted with a second argument of false. Otherwise the host is
     * asked to retry through RetryListener, and nothing happens if the host does not implement it.
     */
    fun showRetryableError(response: String, authenticationResultResponse: AuthenticationResultResponseInternal) {
        if (resultsImage != null) {
            resultsImage!!.setBackgroundDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_gallaza_spinner_error))
        }

        if (loadingSpinner != null) {
            loadingSpinner!!.visibility = View.INVISIBLE
        }

        closeButton!!.visibility = View.VISIBLE
        closeButton!!.setText(R.string.thank_repeat)
        titleText!!.setText(R.string.data_failed)

        descriptionText!!.visibility = View.VISIBLE
        descriptionText!!.text = response

        closeButton!!.setOnClickListener {
            retrying = true
            val identificationResultsSettings = GallazaController.getInstance().settings.gallazaIdentificationResultsSettings
            // check settings
            if (!identificationResultsSettings.isRetryingIdentificationAvailable) {
                viewModel!!.setRetakeAuthResult(authenticationResultResponse)
            } else {
                // ignoreCase has no effect on a digit string, so this is an exact match on "0".
                if (authenticationResultResponse.attemptsLeft.equals("0", ignoreCase = true)) {
                    if (activity != null) {
                        viewModel!!.postError(GallazaError(GallazaErrorResponse(activity!!.resources.getString(R.string.TOO_MANY_REATTEMPTS_IDENTIFIER),
                                activity!!.resources.getString(R.string.TOO_MANY_REATTEMPTS_MESSAGE)), false))
                    }
                } else {
                    if (retryListener != null) {
                        retryListener!!.onRetryRequested(true)
                    }
                }
            }

        }

    }

    /**
     * Marks every step as failed and hides all spinners and bars. The close button is hidden, so
     * this state offers no retry path; the text comes from errorObserver's lookup.
     */
    fun showFailedState(response: String) {
        if (resultsImage != null) {
            resultsImage!!.setBackgroundDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_pause_button))
        }

        if (loadingSpinner != null) {
            loadingSpinner!!.visibility = View.INVISIBLE
        }

        hideProgressBars()

        closeButton!!.visibility = View.INVISIBLE
        if (horizontalProgressBar != null) {
            horizontalProgressBar!!.visibility = View.INVISIBLE
        }
        if (facePlaceholder != null) {
            facePlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
        }
        if (backPlaceholder != null) {
            backPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
        }
        if (frontPlaceholder != null) {
            frontPlaceholder!!.setImageResource(R.drawable.ic_gallaza_spinner_error)
        }
        titleText!!.setText(R.string.data_failed)

        descriptionText!!.visibility = View.VISIBLE
        descriptionText!!.text = response
    }

    /**
     * Shared by showFailedState and the manual-review dialog button; it hides only those bars the
     * layout contains.
     */
    private fun hideProgressBars() {
        if (backProgressBar != null) {
            backProgressBar!!.visibility = View.INVISIBLE
        }
        if (frontProgressBar != null) {
            frontProgressBar!!.visibility = View.INVISIBLE
        }
        if (faceProgressBar != null) {
            faceProgressBar!!.visibility = View.INVISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        LoggingHelper.FrgamentsInfo("onPauseAuthenticationResults")
    }

    /**
     * Each interface is checked on its own, so a host may implement either, both or neither; super
     * is called after both assignments.
     */
    override fun onAttach(context: Context?) {
        if (context is ResultsListener) {
            this.hostListener = context as ResultsListener?
        }
        if (context is RetryListener) {
            this.retryListener = context
        }
        super.onAttach(context)
    }

    /**
     * Clears hostListener but keeps retryListener.
     */
    override fun onDetach() {
        super.onDetach()

        if (hostListener != null) {
            hostListener = null
        }
    }

    /**
     * Chooses the message field by language code, falling back to English for any unsupported
     * code. Example: "de" falls through to the else branch and shows errorMessage.en.
     */
    private fun showLocalizedErrorMessage(currentLocale: String, errorMessage: ErrorMessage, authenticationResultResponse: AuthenticationResultResponseInternal) {
        when (currentLocale) {
            "lt" -> showRetryableError(errorMessage.lt, authenticationResultResponse)
            "ru" -> showRetryableError(errorMessage.ru, authenticationResultResponse)
            "pl" -> showRetryableError(errorMessage.pl, authenticationResultResponse)
            "en" -> showRetryableError(errorMessage.en, authenticationResultResponse)
            else -> showRetryableError(errorMessage.en, authenticationResultResponse)
        }

    }

    /**
     * Implemented by the host activity; showRetryableError calls it with true when attempts remain
     * and retrying is enabled.
     */
    interface RetryListener {
        fun onRetryRequested(retryingStatus: Boolean?)
    }

    /**
     * Declares no methods; its only use in this fragment is the type check in onAttach.
     */
    interface ResultsListener {

    }
}
