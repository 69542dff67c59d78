/*
 * Document kinds; DocumentTypeClass picks one by exact name with valueOf.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

enum class DocumentTypeEnum {
    ID_CARD,
    PASSPORT,
    DRIVER_LICENSE,
    RESIDENCE_PERMIT,
    OTHER
}
