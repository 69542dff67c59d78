/*
 * Mutable state for the agreement screen: two checkbox flags, start-button flags, whether country
 * choice is allowed, two chosen countries and an optional error message id.
 */
package app.agreement.model

import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country

data class InitialAgreementDataModel(
    var isCheckBox1Enabled: Boolean = false,
    var isCheckBox2Enabled: Boolean = false,
    var isStartSessionButtonEnabled: Boolean = false,
    var isStartSessionButtonActive: Boolean = false,
    var isCountrySelectionEnabled: Boolean = true,
    var selectedCountryFromList: Country? = null,
    var selectedCountryFromPartnerInfo: Country? = null,
    var errorMessageId: Int? = null
)
