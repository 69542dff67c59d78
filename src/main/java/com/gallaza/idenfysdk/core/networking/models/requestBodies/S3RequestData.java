package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body asking for an upload URL for one step's photo.
 */
public class S3RequestData {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("step")
    private String step;

    public S3RequestData(String authToken, String step) {
        this.authToken = authToken;
        this.step = step;
    }

    public String getStep() {
        return step;
    }
}
