package com.gallaza.idenfyliveness;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A passed liveness check as the server verifies it: the vendor session, the face map and the
 * audit trail images (base64).
 */
public class LivenessCheck {

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("faceMap")
    private String faceMap;

    @SerializedName("auditTrail")
    private ArrayList<String> auditTrail;

    public LivenessCheck(String authToken, String sessionId, String faceMap, ArrayList<String> auditTrail) {
        this.authToken = authToken;
        this.sessionId = sessionId;
        this.faceMap = faceMap;
        this.auditTrail = auditTrail;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
