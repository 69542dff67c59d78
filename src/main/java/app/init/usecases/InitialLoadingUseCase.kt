/*
 * Gathers the data needed before the flow starts: document types, partner info, the country code
 * and the country list, merged into one InitialLoadingDataViewModel. loadInitData first triggers
 * the country list load and then zips three Singles. The result is emitted only after all three
 * succeed, and any single failure fails the whole result. The country list is not part of the zip;
 * the zipper reads it from the country view model's LiveData.
 */
package app.init.usecases

import app.countries.presentation.GetCountryByIpUseCase
import app.countries.presentation.GetCountriesListUseCase
import app.model.InitialLoadingDataViewModel
import app.repository.GallazaSessionRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.UI.CountriesSelectionView.Country
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentType
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass
import com.gallaza.idenfysdk.core.networking.models.responseBodies.CountryCode
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.Single
import io.reactivex.functions.Function3

class InitialLoadingUseCase(
        private val gallazaSettings: GallazaSettings,
        val getCountriesListUseCase: GetCountriesListUseCase,
        private val getDocumentTypesUseCase: GetDocumentTypesUseCase,
        private val getPartnerInfoUseCase: GetPartnerInfoUseCase,
        private val getCountryByIpUseCase: GetCountryByIpUseCase,
        private val repository: GallazaSessionRepository) {

    private fun createResult(allCountries: List<Country>, partnerInfo: PartnerInfo, documentTypes: List<DocumentTypeClass>, country: CountryCode): InitialLoadingDataViewModel {
        return InitialLoadingDataViewModel(documentTypes, partnerInfo, country, allCountries)
    }

    fun loadInitData(): Single<InitialLoadingDataViewModel> {
        // This must run before the zip, because the zipper expects getCountries() to already hold
        // a value with non-null data; otherwise the !! below throws.
        getCountriesListUseCase.loadCountries()
        return Single.zip(
                getDocumentTypesUseCase.fetchDocumentTypes(),
                getPartnerInfoUseCase.fetchPartnerInfo(),
                getCountryByIpUseCase.fetchCountryCode(),
                Function3<List<DocumentType>, PartnerInfo, CountryCode, InitialLoadingDataViewModel> { documentsList, partnerInfo, countryCode ->
                    val documentTypeClasses = ArrayList<DocumentTypeClass>()
                    // An empty list from the server leaves documentTypeClasses empty instead of
                    // failing the load.
                    if (documentsList.isNotEmpty()) {
                        for (type in documentsList) {
                            // Each DocumentType is rewrapped as a DocumentTypeClass from its type
                            // and its step enums.
                            val documentType = DocumentTypeClass(type.getType(), type.getStepEnums(), type.stepEnums)
                            documentTypeClasses.add(documentType)
                        }
                    }
                    val countries = getCountriesListUseCase.countries.value!!.data!!
                    createResult(countries, partnerInfo, documentTypeClasses, countryCode)
                }
        )
    }

}
