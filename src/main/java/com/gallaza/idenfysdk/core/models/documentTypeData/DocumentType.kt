package com.gallaza.idenfysdk.core.models.documentTypeData

import com.google.gson.annotations.SerializedName

/**
 * A document type as the server lists it: its type and the steps it needs, in order.
 */
class DocumentType(
    @SerializedName("type") private val type: String,
    @SerializedName("steps") val stepEnums: List<String>
) {
    fun getType(): String {
        return type
    }
}
