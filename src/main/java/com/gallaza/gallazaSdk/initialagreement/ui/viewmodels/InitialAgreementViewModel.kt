/*
 * Mirrors agreement data from a shared state holder and decides whether a session may start. Each
 * emitted object is validated in place, gaining an error message id and start-button flag, then
 * republished through the exposed mediator live data.
 */
package com.gallaza.gallazaSdk.initialagreement.ui.viewmodels

import app.agreement.model.InitialAgreementDataModel
import app.state.AgreementStateHolder

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel

import com.gallazaSdk.R

class InitialAgreementViewModel : ViewModel() {

    private val agreementLiveData = MediatorLiveData<InitialAgreementDataModel>()

    init {
        agreementLiveData.addSource(
            AgreementStateHolder.state,
            Observer<InitialAgreementDataModel> { viewData ->
                updateViewData(viewData)
            }
        )
    }

    val viewDataLiveData: MediatorLiveData<InitialAgreementDataModel>
        get() = agreementLiveData

    /**
     * Null emissions are dropped, leaving observers with the last published value.
     */
    fun updateViewData(viewData: InitialAgreementDataModel?) {
        if (viewData == null) return
        validateAgreement(viewData)
        agreementLiveData.value = viewData
    }

    /**
     * Example: both boxes checked but no country from either source gives the country error; both
     * checked with any country enables the button; any unchecked box gives the terms error.
     */
    fun validateAgreement(viewData: InitialAgreementDataModel) {
        if (viewData.isCheckBox1Enabled && viewData.isCheckBox2Enabled && viewData.selectedCountryFromList == null && viewData.selectedCountryFromPartnerInfo == null
        ) {
            viewData.errorMessageId = R.string.gallaza_error_message_select_your_document_issuing_country_message
            viewData.isStartSessionButtonActive = false
            return
        }
        // Terms and consent given with a country: valid.
        if (viewData.isCheckBox1Enabled && viewData.isCheckBox2Enabled
        ) {
            if (viewData.isCheckBox1Enabled && viewData.isCheckBox2Enabled && (viewData.selectedCountryFromPartnerInfo != null || viewData.selectedCountryFromList != null)
            ) {
                // errorMessageId is not reset here, so an id set earlier stays on the object.
                viewData.isStartSessionButtonActive = true
            }
            return
        }
        // Reached when terms or consent are missing.
        viewData.errorMessageId = R.string.gallaza_error_message_agree_with_terms_of_service
        viewData.isStartSessionButtonActive = false
    }

    override fun onCleared() {
        super.onCleared()
    }
}
