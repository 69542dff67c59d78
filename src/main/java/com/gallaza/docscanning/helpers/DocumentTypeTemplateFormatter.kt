package com.gallaza.docscanning.helpers

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum

/**
 * Names the recognition template of a document type and country: templates lie in
 * assets/doc_recognition as <country alpha-3>_<document type>.json, in lower case.
 */
class DocumentTypeTemplateFormatter {
    fun getPathForSearchingADocument(documentType: DocumentTypeEnum?, country: String): String =
        country.lowercase() + "_" + documentType?.name?.lowercase()
}
