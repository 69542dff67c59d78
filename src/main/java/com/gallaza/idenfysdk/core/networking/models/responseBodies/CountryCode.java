package com.gallaza.idenfysdk.core.networking.models.responseBodies;

import com.google.gson.annotations.SerializedName;

/**
 * The country that the server places the device's IP in (ISO alpha-2).
 */
public class CountryCode {

    @SerializedName("country")
    private String country;

    public String getCountry() {
        return country;
    }
}
