package com.gallaza.gallazaSdk.CoreSdkInitialization

import com.gallaza.idenfysdk.core.logging.LoggingHelper

/**
 * Reports the person's progress through the flow as the server confirms it: the issuing country,
 * the document type and the start of processing.
 */
object GallazaUserFlowController {

    fun onIssuingCountrySelected(country: String?) {
        LoggingHelper.logInfo("issuingCountrySelected", country.toString())
    }

    fun onDocumentSelected(documentType: String) {
        LoggingHelper.logInfo("documentSelected", documentType)
    }

    fun onProcessingStarted(startedSuccessfully: Boolean) {
        LoggingHelper.logInfo("processingStarted", startedSuccessfully.toString())
    }
}
