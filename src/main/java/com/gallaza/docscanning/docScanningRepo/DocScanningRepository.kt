/*
 * Holds the scanning module's session state in one instance handed out by
 * DocScanningRepositoryProvider. Setters record the partner, the countries, the document type and
 * the step. getTemplateFromAPI publishes the selected country and its templates through
 * docScanningDataViewModel. The instance is created on the first getInstance, and deinit releases
 * it, so the next getInstance starts with empty state. Template request failures appear as the
 * server error identifier on a SingleLiveEvent.
 */
package com.gallaza.docscanning.docScanningRepo

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import com.gallaza.docscanning.networking.RetrofitFactory
import com.gallaza.gallazaSdk.helpers.SingleLiveEvent
import com.gallaza.idenfysdk.core.common.presentation.uiviewmodels.CurrentStepUIViewModel
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The country whose templates the module uses, and the templates the server has for it. */
class DocScanningDataViewModel(val selectedCountry: String?, val templates: List<String>)

/**
 * The scanning module's state for one session: the partner, the document type and step being
 * scanned, and the country of the document with its recognition templates.
 */
class DocScanningRepository internal constructor() {
    private var partnerInfo: PartnerInfo? = null
    private var countryOfDocumentDownload: String? = null
    private var selectedCountryFromIp: String? = null
    /**
     * documentType and currentIdentificationStep are public to read but can change only through
     * their setters.
     */
    var documentType: DocumentTypeEnum? = null
        private set
    var currentIdentificationStep: String? = null
        private set
    val currentStepUIViewModelLiveData = MutableLiveData<CurrentStepUIViewModel?>()
    val docScanningDataViewModel = MutableLiveData<DocScanningDataViewModel>()
    private val errorIdentifier = SingleLiveEvent<String>()

    fun setPartnerInfo(partnerInfo: PartnerInfo) {
        this.partnerInfo = partnerInfo
    }

    fun setCountryOfDocumentDownload(country: String) {
        countryOfDocumentDownload = country
    }

    fun setSelectedCountryFromIP(country: String) {
        selectedCountryFromIp = country
    }

    fun setDocumentType(documentType: DocumentTypeEnum) {
        this.documentType = documentType
    }

    fun setCurrentIdentificationStep(step: String) {
        currentIdentificationStep = step
    }

    /**
     * Only the read-only LiveData type is exposed, so outside code can observe errors but not post
     * them.
     */
    fun getGallazaErrorIdentifierLiveData(): LiveData<String> = errorIdentifier

    /** Selects the country and asks the server which recognition templates it has for it. */
    fun getTemplateFromAPI(disposables: CompositeDisposable, request: AuthTokenRequest, country: String, documentType: String?) {
        // The country is published with an empty list first, so observers see the new country at
        // once. The list is replaced on success and stays empty on failure.
        docScanningDataViewModel.value = DocScanningDataViewModel(country, emptyList())
        disposables.add(
            RetrofitFactory.makeRetrofitService().getTemplates(request.authToken, country)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ templates -> docScanningDataViewModel.value = DocScanningDataViewModel(country, templates) },
                    { errorIdentifier.value = ErrorsHelper.GALLAZA_SERVER_ERROR_IDENTIFIER })
        )
    }

    fun deinit() {
        DocScanningRepositoryProvider.release(this)
    }
}

object DocScanningRepositoryProvider {
    private var instance: DocScanningRepository? = null

    @JvmStatic
    fun getInstance(context: Context): DocScanningRepository =
        instance ?: DocScanningRepository().also { instance = it }

    /**
     * The instance is cleared only if it is the current one, so deinit on an older repository
     * leaves a newer one in place.
     */
    internal fun release(repository: DocScanningRepository) {
        if (instance === repository) instance = null
    }
}
