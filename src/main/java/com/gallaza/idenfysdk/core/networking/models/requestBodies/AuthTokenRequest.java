package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the calls that need only the session's auth token.
 */
public class AuthTokenRequest {

    @SerializedName("authToken")
    private String authToken;

    public AuthTokenRequest() {
    }

    public AuthTokenRequest(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
