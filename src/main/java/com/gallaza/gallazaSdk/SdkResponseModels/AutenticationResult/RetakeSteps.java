/*
 * Records which captures must be taken again (front, back and face), each read by Gson from an
 * upper-case JSON key. Each is a nullable Boolean so an absent key stays distinct from false. It
 * is parceled as three bytes in front, back, face order.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RetakeSteps implements Parcelable {

    @SerializedName("FRONT")
    @Expose
    private Boolean front;
    @SerializedName("BACK")
    @Expose
    private Boolean back;
    @SerializedName("FACE")
    @Expose
    private Boolean face;

    protected RetakeSteps(Parcel in) {
        byte tmpFront = in.readByte();
        // Byte 0 means null, 1 means true and anything else false; a face of false is written as 2
        // and reads back as false.
        front = tmpFront == 0 ? null : tmpFront == 1;
        byte tmpBack = in.readByte();
        back = tmpBack == 0 ? null : tmpBack == 1;
        byte tmpFace = in.readByte();
        face = tmpFace == 0 ? null : tmpFace == 1;
    }

    public static final Creator<RetakeSteps> CREATOR = new Creator<RetakeSteps>() {
        @Override
        public RetakeSteps createFromParcel(Parcel in) {
            return new RetakeSteps(in);
        }

        @Override
        public RetakeSteps[] newArray(int size) {
            return new RetakeSteps[size];
        }
    };

    public Boolean getFRONT() {
        return front;
    }

    public void setFRONT(Boolean front) {
        this.front = front;
    }

    public Boolean getBACK() {
        return back;
    }

    public void setBACK(Boolean back) {
        this.back = back;
    }

    public Boolean getFACE() {
        return face;
    }

    public void setFACE(Boolean face) {
        this.face = face;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Encodes null as 0, true as 1 and false as 2, so all three states survive the round trip.
        dest.writeByte((byte) (front == null ? 0 : (front ? 1 : 2)));
        dest.writeByte((byte) (back == null ? 0 : (back ? 1 : 2)));
        dest.writeByte((byte) (face == null ? 0 : (face ? 1 : 2)));
    }
}
