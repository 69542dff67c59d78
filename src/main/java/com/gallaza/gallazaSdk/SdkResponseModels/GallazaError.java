/*
 * Packages an error response with a nullable flag named terminateWithoutWaitingResult and a
 * seconds count, so all three can be passed between components as a Parcelable. The three
 * constructors set progressively more of these, leaving the flag null and seconds at 0 when
 * omitted. The parcel holds the nested response, one byte for the flag and an int for seconds, in
 * that order.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

public class GallazaError implements Parcelable {

    GallazaErrorResponse gallazaErrorResponse;
    Boolean terminateWithoutWaitingResult;
    /**
     * Zero unless set by the three-argument constructor, the setter or a parcel.
     */
    int seconds = 0;

    /**
     * Reads the response, the flag and seconds in the order writeToParcel writes them.
     */
    protected GallazaError(Parcel in) {
        gallazaErrorResponse = in.readParcelable(GallazaErrorResponse.class.getClassLoader());
        byte tmpTerminateWithoutWaitingResult = in.readByte();
        // Byte 0 restores null, 1 restores true and any other value restores false, matching the
        // 0/1/2 encoding in writeToParcel.
        terminateWithoutWaitingResult = tmpTerminateWithoutWaitingResult == 0 ? null : tmpTerminateWithoutWaitingResult == 1;
        seconds = in.readInt();
    }

    /**
     * Leaves the flag null and seconds at 0.
     */
    public GallazaError(GallazaErrorResponse gallazaErrorResponse) {
        this.gallazaErrorResponse = gallazaErrorResponse;
    }

    public static final Creator<GallazaError> CREATOR = new Creator<GallazaError>() {
        @Override
        public GallazaError createFromParcel(Parcel in) {
            return new GallazaError(in);
        }

        @Override
        public GallazaError[] newArray(int size) {
            return new GallazaError[size];
        }
    };

    public GallazaError(GallazaErrorResponse gallazaErrorResponse, Boolean terminateWithoutWaitingResult) {
        this.gallazaErrorResponse = gallazaErrorResponse;
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
    }

    public GallazaError(GallazaErrorResponse gallazaErrorResponse, Boolean terminateWithoutWaitingResult, int seconds) {
        this.gallazaErrorResponse = gallazaErrorResponse;
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public Boolean getTerminateWithoutWaitingResult() {
        return terminateWithoutWaitingResult;
    }

    public void setTerminateWithoutWaitingResult(Boolean terminateWithoutWaitingResult) {
        this.terminateWithoutWaitingResult = terminateWithoutWaitingResult;
    }

    public GallazaErrorResponse getGallazaErrorResponse() {
        return gallazaErrorResponse;
    }

    public void setGallazaErrorResponse(GallazaErrorResponse gallazaErrorResponse) {
        this.gallazaErrorResponse = gallazaErrorResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gallazaErrorResponse, flags);
        // Null is written as 0, true as 1 and false as 2; a false flag with 10 seconds produces
        // the response, then byte 2, then int 10.
        dest.writeByte((byte) (terminateWithoutWaitingResult == null ? 0 : (terminateWithoutWaitingResult ? 1 : 2)));
        dest.writeInt(seconds);
    }
}
