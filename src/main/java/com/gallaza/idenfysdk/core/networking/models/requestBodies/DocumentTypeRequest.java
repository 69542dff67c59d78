/*
 * Gson body fixed at construction, carrying the token and the document type name under the keys
 * authToken and documentType; only the type has a getter.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of document/set: the chosen document type's name.
 */
public class DocumentTypeRequest {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("documentType")
    private String documentType;

    public DocumentTypeRequest(String authToken, String documentType) {
        this.authToken = authToken;
        this.documentType = documentType;
    }

    public String getDocumentType() {
        return documentType;
    }
}
