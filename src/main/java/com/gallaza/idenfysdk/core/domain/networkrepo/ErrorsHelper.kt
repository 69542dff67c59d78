package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallazaSdk.R

/**
 * Error identifiers, the server's and the SDK's own, and the text shown for each. An identifier's
 * text is the string resource gallaza_error_<identifier in lower case>; an unknown identifier gets
 * the general message.
 */
object ErrorsHelper {
    const val MALFORMED_JSON_IDENTIFIER = "MALFORMED_JSON"
    const val GALLAZA_SERVER_ERROR_IDENTIFIER = "GALLAZA_SERVER_ERROR"
    const val FACE_LIVENESSS_ERROR_IDENTIFIER = "FACE_LIVENESS_ERROR"
    const val LIVENESS_SDK_NOT_INTEGRATED = "LIVENESS_SDK_NOT_INTEGRATED"
    const val TOO_MANY_REATTEMPTS_IDENTIFIER = "TOO_MANY_REATTEMPTS"

    @JvmStatic
    fun getErrrorMessageFromIdentifier(context: Context, identifier: String?): String {
        val name = "gallaza_error_" + (identifier ?: "").lowercase()
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return context.getString(if (id != 0) id else R.string.gallaza_error_unknown)
    }
}
