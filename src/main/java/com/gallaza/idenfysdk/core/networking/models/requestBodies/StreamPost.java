/*
 * Gson body built once from the token, the image string and the step name, serialised under
 * authToken, image and step; the class has no getters.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of storage/store/stream: one step's photo as base64 JPEG.
 */
public class StreamPost {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("image")
    private String image;

    @SerializedName("step")
    private String step;

    public StreamPost(String authToken, String image, String step) {
        this.authToken = authToken;
        this.image = image;
        this.step = step;
    }
}
