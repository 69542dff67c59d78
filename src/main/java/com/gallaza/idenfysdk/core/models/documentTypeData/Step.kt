package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * A capture step of a document type; the server names steps by these constants.
 */
enum class Step {
    FRONT,
    BACK,
    FACE,
    UTILITY_BILL,
    PASSPORT_COVER
}
