/*
 * Gson body set once by the constructor; the field deviceType is serialised under the JSON key
 * platform, and the class has no getters.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies;

import com.google.gson.annotations.SerializedName;

/**
 * Body of identification/set/platform, and its answer.
 */
public class SetDeviceTypeForAPI {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("platform")
    private String deviceType;

    public SetDeviceTypeForAPI(String authToken, String deviceType) {
        this.authToken = authToken;
        this.deviceType = deviceType;
    }
}
