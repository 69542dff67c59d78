package com.gallaza.gallazaSdk.initialagreement.ui.viewmodels

import sdk.internal.core.agreement.model.AgreementViewData
import sdk.internal.core.agreement.source.AgreementSource

import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel

import com.gallazaSdk.R

class InitialAgreementViewModel : ViewModel() {

    private val agreementLiveData = MediatorLiveData<AgreementViewData>()

    init {
        // Every emission from the shared agreement source is validated before being republished
        // here.
        agreementLiveData.addSource(
            AgreementSource.instance.viewDataLiveData(),
            Observer<AgreementViewData> { viewData ->
                updateAgreement(viewData)
            }
        )
    }

    fun getAgreementLiveData(): MediatorLiveData<AgreementViewData> {
        return agreementLiveData
    }

    fun updateAgreement(viewData: AgreementViewData?) {
        // Null emissions are dropped, so the previous agreement value stays visible.
        if (viewData == null) return
        validateAgreement(viewData)
        agreementLiveData.value = viewData
    }

    fun validateAgreement(viewData: AgreementViewData) {
        // Terms and consent given but no country chosen or detected yields the country-selection
        // error.
        if (viewData.isTermsAccepted() && viewData.isConsentGiven() && viewData.getSelectedCountry() == null && viewData.getDetectedCountry() == null
        ) {
            viewData.setErrorMessageRes(R.string.gallaza_error_message_select_your_document_issuing_country_message)
            viewData.setValid(false)
            return
        }
        // Also returns early when terms are accepted, consent is missing and no country is
        // selected, leaving the valid flag and error message unchanged.
        if (viewData.isTermsAccepted() && (viewData.isConsentGiven() || viewData.getSelectedCountry() == null)
        ) {
            if (viewData.isTermsAccepted() && viewData.isConsentGiven() && (viewData.getDetectedCountry() != null || viewData.getSelectedCountry() != null)
            ) {
                // Valid is only ever set to true here; otherwise the previous flag remains.
                viewData.setValid(true)
            }
            return
        }
        // Reached when terms are not accepted, or consent is missing while a country is selected.
        viewData.setErrorMessageRes(R.string.gallaza_error_message_agree_with_terms_of_service)
        viewData.setValid(false)
    }

    override fun onCleared() {
        super.onCleared()
    }
}
