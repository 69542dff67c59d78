/*
 * Stores a chosen country on the shared agreement model in AgreementStateHolder and writes that
 * model back to the holder's state.
 */
package com.gallaza.gallazaSdk.initialagreement.ui.viewmodels

import android.arch.lifecycle.ViewModel
import app.agreement.model.InitialAgreementDataModel
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import app.state.AgreementStateHolder

class CountriesSelectionViewModel : ViewModel() {

    fun selectCountry(country: Country) {
        val agreementDataModel =
            AgreementStateHolder.state.value

        agreementDataModel?.let {
            it.selectedCountryFromList = country
        }

        // Runs even when the state was null, writing null back.
        AgreementStateHolder.state.value = agreementDataModel
    }
}
