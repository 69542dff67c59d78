/*
 * Three callbacks: the document picture, the template and MRZ field JSON, and a back-press flag;
 * the picture and both JSON objects may be null.
 */
package com.gallaza.idenfysdk.core.features

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Receives what the optional document-scanning screen produces.
 */
interface OnDocumentScanningFeatureListener {
    fun onDocumentPicture(bitmap: Bitmap?)

    fun onTemplateDataBodyConfigured(templatesFieldsData: JSONObject?, mrzFieldsData: JSONObject?)

    fun onDocScanningBackPressed(b: Boolean)
}
