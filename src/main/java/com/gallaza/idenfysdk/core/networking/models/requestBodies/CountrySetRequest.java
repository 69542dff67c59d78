/*
 * Gson body of two strings, the auth token and the country, each set through its setter after the
 * no-argument constructor; the JSON keys come from the SerializedName annotations.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of identification/set/country: the document's issuing country (ISO alpha-2).
 */
public class CountrySetRequest {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("country")
    private String country;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
