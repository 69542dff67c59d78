/*
 * Read-only holder for four values passed on together: document types, partner info,
 * countyCodeFromIP and the country list, with value-based equals, hashCode and copy.
 */
package app.model

import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

data class InitialLoadingDataViewModel(
        val documentTypes: List<DocumentTypeClass>,
        val partnerInfo: PartnerInfo,
        val countyCodeFromIP: CountryCode,
        val countriesList: List<Country>
)
