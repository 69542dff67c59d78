/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class ZoomVerificationResult implements Parcelable {

    public static final Creator<ZoomVerificationResult> CREATOR = new Creator<ZoomVerificationResult>() {
        @Override
        public ZoomVerificationResult createFromParcel(Parcel in) {
            return new ZoomVerificationResult(ZoomVerificationStatus.valueOf(in.readString()));
        }

        @Override
        public ZoomVerificationResult[] newArray(int size) {
            return new ZoomVerificationResult[size];
        }
    };

    private final ZoomVerificationStatus status;

    public ZoomVerificationResult(ZoomVerificationStatus status) {
        this.status = status;
    }

    public ZoomVerificationStatus getStatus() {
        return status;
    }

    /** No check ran, so there are no face metrics. */
    public ZoomFaceMetrics getFaceMetrics() {
        return null;
    }

    public String getSessionId() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
