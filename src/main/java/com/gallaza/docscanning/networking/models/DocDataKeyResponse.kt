package com.gallaza.docscanning.networking.models

import com.google.gson.annotations.SerializedName

/** The server's one-time key for an upload of document-reading data. */
class DocDataKeyResponse(@SerializedName("est") val est: String)
