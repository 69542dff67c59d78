/*
 * Reorders and filters a caller-owned country list and records in the shared agreement state
 * whether the user may choose a country. formatCountries moves the IP-matched country to the
 * front, finds the preselected code in the reordered list, then drops excluded codes; the input
 * list is changed in place and returned.
 */
package app.countries.presentation

import app.agreement.model.InitialAgreementDataModel
import app.state.AgreementStateHolder
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country

class CountryListFormatter(private val agreementStateHolder: AgreementStateHolder) {
    data class FormattedCountries(val countriesList: List<Country>, val countryFromApi: Country?, val selectedCountry: Country?)

    fun formatCountries(
        excludeCountryCodes: List<String>?,
        countriesList: MutableList<Country>,
        countryCodeFromIP: String,
        selectedCountryCode: String?
    ): FormattedCountries {
        var countryFromApi: Country? = null
        var selectedCountry: Country? = null
        var index = 0

        // Move the country matching the IP country code to the top of the list
        for (i in countriesList.indices) {
            if (countriesList[i].countryCodeA2.equals(countryCodeFromIP, ignoreCase = true)) {
                countryFromApi = countriesList[i]
                index = i
            }

            if (countryFromApi != null) {
                countriesList.add(0, countryFromApi)
                countriesList.removeAt(index + 1)
                break
            }
        }

        if (selectedCountryCode != null) {
            agreementStateHolder.state.value?.isCountrySelectionEnabled = false
            // Writing the same object back publishes the in-place field change through the value
            // setter.
            agreementStateHolder.state.value = agreementStateHolder.state.value

            for (i in countriesList.indices) {
                if (countriesList[i].countryCodeA2.equals(selectedCountryCode, ignoreCase = true)) {
                    selectedCountry = countriesList[i]

                    agreementStateHolder.state.value?.selectedCountryFromPartnerInfo = selectedCountry
                    agreementStateHolder.state.value = agreementStateHolder.state.value
                    break
                }
            }
        } else {
            agreementStateHolder.state.value?.isCountrySelectionEnabled = true
            agreementStateHolder.state.value = agreementStateHolder.state.value
        }

        /**
         * Runs after the lookup, so an excluded preselected country is still returned as
         * selectedCountry.
         */
        excludeCountryCodes?.forEach {
            // Removal depends on Country equality with an instance built from the code alone.
            countriesList.remove(Country(it))
        }

        return FormattedCountries(countriesList, countryFromApi, selectedCountry)
    }
}
