package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Where to upload one step's photo: the URL and the form fields it wants with the file.
 */
public class PresignedUrlModel {

    @SerializedName("url")
    private String url;

    @SerializedName("fields")
    private Fields fields;

    public String getUrl() {
        return url;
    }

    public Fields getFields() {
        return fields;
    }

    public static class Fields {
        public String key;
        public String AWSAccessKeyId;
        public String signature;
        public String policy;
    }
}
