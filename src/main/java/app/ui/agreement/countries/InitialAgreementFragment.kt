/*
 * Shows the initial agreement screen, with two agreement checkboxes, a document-issuing-country
 * picker and a start button, and forwards the user's acceptance to the camera flow. Screen state
 * lives in InitialAgreementViewModel.viewDataLiveData: agreementStateObserver draws it onto the
 * views, and the checkbox listeners write changes back through updateViewData. CameraViewModel is
 * taken from the activity, so it is shared with the host. It receives the accepted agreement and
 * chosen country, and its cameraReady signal closes any open countries dialog. Views are bound in
 * onViewCreated before onActivityCreated wires listeners and observers, because the lateinit
 * fields must be set first.
 */
package app.ui.agreement.countries

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import app.agreement.model.InitialAgreementDataModel
import app.state.AgreementStateHolder

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.helpers.enums.FontEnum
import com.gallaza.gallazaSdk.initialagreement.ui.viewmodels.InitialAgreementViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallazaSdk.R

class InitialAgreementFragment : ViewLifecycleFragment(), CountriesDialogFragment.CountriesDialogListener {

    lateinit var countrySelectionText: TextView
    lateinit var countryIconDrawable: AppCompatImageView
    lateinit var submitOkButton: AppCompatButton

    //TODO: replace CB to separate CL's ( Checkbox, text)
    lateinit var checkBox: CheckBox
    /**
     * The checked value of checkBox2 is mirrored in isCheckBox2Enabled, and checkBox in
     * isCheckBox1Enabled. checkBox2 gets HTML text, while checkBox gets the multicolored agreement
     * text built in onActivityCreated.
     */
    lateinit var checkBox2: CheckBox

    lateinit var issuingCountry: TextView

    lateinit var termsAndConditions: TextView

    lateinit var countriesSelectionButton: ConstraintLayout
    lateinit var bottomCountriesArrow: AppCompatImageView

    /**
     * Kept from onCreateView and used as the Snackbar anchor; it is null until onCreateView has
     * run.
     */
    private var rootView: View? = null

    lateinit var cameraViewModel: CameraViewModel

    lateinit var initialAgreementViewModel: InitialAgreementViewModel

    /**
     * Holds the last non-null state delivered by agreementStateObserver and stays null until the
     * first delivery.
     */
    var agreementDataModel: InitialAgreementDataModel? = null

    /**
     * Null states are skipped. Otherwise every flag is copied onto its view, so the screen always
     * reflects the whole current model rather than individual changes.
     */
    private val agreementStateObserver = Observer<InitialAgreementDataModel?> { state ->

        state ?: return@Observer

        agreementDataModel = state

        countriesSelectionButton.isEnabled = state.isCountrySelectionEnabled

        submitOkButton.setEnabled(state.isStartSessionButtonEnabled)

        // A CompoundButton calls its checked-change listener only when the value actually changes.
        // The listeners set in onActivityCreated therefore fire here only if a box differed from
        // the state, and the write-back they cause then matches and stops.
        checkBox.isChecked = state.isCheckBox1Enabled
        checkBox2.isChecked = state.isCheckBox2Enabled

        // This uses isStartSessionButtonActive, which is separate from
        // isStartSessionButtonEnabled. Enabled decides whether clicks arrive; active decides the
        // color and whether a click starts the session or shows an error.
        updateSubmitButtonColor(state.isStartSessionButtonActive)

        // The arrow follows the selection: hidden while it is disabled, shown again once enabled.
        if (!state.isCountrySelectionEnabled) {
            bottomCountriesArrow.visibility = View.GONE
        } else {
            bottomCountriesArrow.visibility = View.VISIBLE
        }

        state.selectedCountryFromList?.let {
            showCountry(country = it)
        }

        // The partner-info country is applied after the list country, so when both are set it wins
        // on screen. The label also switches to the predefined-country message.
        state.selectedCountryFromPartnerInfo?.let {
            issuingCountry.text = resources.getText(R.string.select_your_document_issuing_country_message_predifined)
            showCountry(country = it)
        }
    }

    /**
     * The flag icon stays hidden after onActivityCreated until a country is first shown here.
     */
    private fun showCountry(country: Country) {
        countrySelectionText.text = country.countryName
        countryIconDrawable.visibility = View.VISIBLE
        countryIconDrawable.setImageDrawable(resources.getDrawable(country.flagResId))
    }

    /**
     * The same tag is used to avoid opening a second dialog and to find the open one for
     * dismissal.
     */
    private val dialogTag = "COUNTRIES_SELECTION_DIALOG_FRAGMENT"
    private var countriesDialog: CountriesDialogFragment? = null

    /**
     * viewLifecycleOwner is force-unwrapped, so this must run while the view exists, as it does
     * from onActivityCreated.
     */
    private fun observeAgreementState() {
        initialAgreementViewModel.viewDataLiveData
                .observe(viewLifecycleOwner!!, agreementStateObserver)
    }

    /**
     * A null value is ignored and false does nothing. True looks up the dialog by tag in the
     * activity's fragment manager, which is the one that showed it, and dismisses it if one is
     * open.
     */
    private var dismissObserver = Observer<Boolean?> { dialogDismissState: Boolean? ->

        if (dialogDismissState == null) {
            return@Observer
        }

        if (dialogDismissState) {
            countriesDialog = activity?.supportFragmentManager?.findFragmentByTag(dialogTag) as? CountriesDialogFragment
            countriesDialog?.dismiss()
        }
    }

    private fun observeDismissRequests() {
        cameraViewModel.cameraReady
                .observe(viewLifecycleOwner!!, dismissObserver)
    }

    /**
     * A partner-info country takes priority and only triggers the repository. Otherwise
     * selectedCountryFromList must be non-null, or the !! throws a NullPointerException.
     */
    private fun applyState(state: InitialAgreementDataModel) {
        if (state.selectedCountryFromPartnerInfo != null) {
            cameraViewModel.repository.triggerIssuingCountrySet()
        } else {
            cameraViewModel.selectCountry(state.selectedCountryFromList!!)
        }
    }

    /**
     * The span covers the whole string; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at
     * either edge uncolored.
     */
    private fun createColoredText(span: ForegroundColorSpan, string: String): SpannableString {
        val spannable = SpannableString(string)
        spannable.setSpan(span, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return spannable
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity makes this the same CameraViewModel instance the host activity
        // and its other fragments get, while the agreement model below belongs to this fragment
        // alone.
        cameraViewModel = ViewModelProviders.of(activity!!).get(CameraViewModel::class.java)
        initialAgreementViewModel = ViewModelProviders.of(this).get(InitialAgreementViewModel::class.java)
    }

    /**
     * Both the background color and the support tint list are set to the same color, active or
     * unfocused, so either styling path shows it.
     */
    @SuppressLint("RestrictedApi")
    fun updateSubmitButtonColor(isSubmitButtonActive: Boolean) = if (isSubmitButtonActive) {
        submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColor))
        submitOkButton.supportBackgroundTintList = ContextCompat.getColorStateList(context!!, R.color.gallazaInitialAgreementButtonColor)
    } else {
        submitOkButton.setBackgroundColor(resources.getColor(R.color.gallazaInitialAgreementButtonColorUnFocused))
        submitOkButton.supportBackgroundTintList = ContextCompat.getColorStateList(context!!, R.color.gallazaInitialAgreementButtonColorUnFocused)
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        countryIconDrawable.visibility = View.GONE

        (activity as CameraPreviewActivity)
                .toolbarTitleView?.text = resources.getString(R.string.start_identity_verification)

        // The shared state is mutated in place and then reassigned, so observers of
        // AgreementStateHolder see the enabled start button; nothing happens if the holder has no
        // value yet.
        AgreementStateHolder.state.value?.isStartSessionButtonEnabled = true

        AgreementStateHolder.state.value = AgreementStateHolder.state.value
        // Custom fonts are applied only when the controller has settings; otherwise the layout's
        // fonts stay.
        if (GallazaController.getInstance().settings != null) {
            val mSettings = GallazaController.getInstance().settings
            submitOkButton.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            checkBox.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT)
            checkBox2.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT)
            countrySelectionText.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            issuingCountry.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
            termsAndConditions.typeface = mSettings.getGallazaFont(FontEnum.DEFAULT_BOLD)
        }
        countriesSelectionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val supportFragmentManager = activity?.supportFragmentManager

                // Only one countries dialog may be shown at a time
                if (supportFragmentManager?.findFragmentByTag(dialogTag) == null) {
                    val fragmentTransaction = supportFragmentManager?.beginTransaction()
                    countriesDialog = CountriesDialogFragment.newInstance()
                    // Setting this fragment as target, with request code 5, lets the dialog reach
                    // it through getTargetFragment.
                    countriesDialog!!.setTargetFragment(this@InitialAgreementFragment, 5)
                    countriesDialog!!.show(fragmentTransaction, dialogTag)
                }
            }
        })

        if (activity != null) {

            // Five string parts are joined, each followed by a space, alternating text color and
            // button color. Parts 2 and 4 therefore appear in the accent color, for example "A B C
            // D E " with B and D highlighted.
            val builder = SpannableStringBuilder()

            builder.append(createColoredText(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor))
                    , resources.getString(R.string.initial_text_part) + " "))
            builder.append(createColoredText(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementButtonColor)),
                    resources.getString(R.string.initial_text_part_2) + " "))
            builder.append(createColoredText(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor))
                    , resources.getString(R.string.initial_text_part_3) + " "))
            builder.append(createColoredText(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementButtonColor))
                    , resources.getString(R.string.initial_text_part_4) + " "))
            builder.append(createColoredText(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.gallazaInitialAgreementTextColor))
                    , resources.getString(R.string.initial_text_part_5) + " "))

            checkBox.text = builder
        }


        observeAgreementState()
        observeDismissRequests()


        // The current state is changed in place and then pushed back through updateViewData. If
        // the LiveData holds no value, null is passed on unchanged.
        checkBox2.setOnCheckedChangeListener { _, value ->
            val currentState = initialAgreementViewModel.viewDataLiveData.value
            currentState?.isCheckBox2Enabled = value
            initialAgreementViewModel.updateViewData(initialAgreementViewModel.viewDataLiveData.value)
        }

        checkBox.setOnCheckedChangeListener { compoundButton, value ->
            val currentState = initialAgreementViewModel.viewDataLiveData.value
            currentState?.isCheckBox1Enabled = value
            initialAgreementViewModel.updateViewData(initialAgreementViewModel.viewDataLiveData.value)
        }

        // The !! means a click before the first state exists throws. When the button is active,
        // acceptance is reported, the country is applied, the initial view is marked closed and
        // the agreement is hidden, in that order.
        submitOkButton.setOnClickListener {
            val currentState = initialAgreementViewModel.viewDataLiveData.value!!

            if (currentState.isStartSessionButtonActive) {
                cameraViewModel.onInitialAgreementAccepted()
                val update = initialAgreementViewModel.viewDataLiveData.value!!
                applyState(update)
                cameraViewModel.repository.getSettings().setInitialViewClosed(true)
                cameraViewModel.showInitialAgreement(false)
            } else {
                val wait = initialAgreementViewModel.viewDataLiveData.value!!
                val errorMessageId = wait.errorMessageId
                // let returns the Snackbar, or null, to the trailing show call. A null
                // errorMessageId therefore shows nothing, and rootView must already be set.
                errorMessageId?.let {
                    val message = resources.getText(it)
                    message?.let { text -> Snackbar.make(rootView!!, text, Snackbar.LENGTH_SHORT) }
                }?.show()
            }


        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkBox = view.findViewById(R.id.checkBox)
        termsAndConditions = view.findViewById(R.id.terms_and_conditions)
        issuingCountry = view.findViewById(R.id.select_your_document_issuing_country)
        checkBox2 = view.findViewById(R.id.checkBox2)
        // The single-argument Html.fromHtml is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        checkBox2.text = Html.fromHtml(getString(R.string.first_checkbox))
        submitOkButton = view.findViewById(R.id.submitButton)
        countriesSelectionButton = view.findViewById(R.id.countries_button_selection)
        bottomCountriesArrow = view.findViewById(R.id.countries_selection_arrow)
        countrySelectionText = view.findViewById(R.id.countries_selection_country)
        countryIconDrawable = view.findViewById(R.id.country_icon_drawable)
    }

    /**
     * The as-cast throws if the activity is not a CameraPreviewActivity. Otherwise the default
     * toolbar title is restored and the camera model is told the agreement view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        (activity as CameraPreviewActivity).toolbarTitleView?.let {
            (activity as CameraPreviewActivity).toolbarTitleView?.setText(R.string.gallaza_default_toolbar_title)
        }

        cameraViewModel.notifyAgreementViewDestroyed(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_initial_agreement_view, container, false)
        return rootView
    }


    override fun onPause() {
        super.onPause()
    }

    interface OnDocumentScanningFeatureListener2

    private var listener: OnDocumentScanningFeatureListener2? = null

    /**
     * The host must implement the marker interface OnDocumentScanningFeatureListener2 or attaching
     * throws. A null context throws a NullPointerException from the !! instead. The stored
     * reference is cleared in onDetach.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnDocumentScanningFeatureListener2) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnDocumentScanningFeatureListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
}
