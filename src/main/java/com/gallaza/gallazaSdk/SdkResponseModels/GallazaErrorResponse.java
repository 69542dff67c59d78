/*
 * Holds an error's message and identifier, each mapped by Gson from the JSON key of the same name,
 * and passes them between components as a Parcelable of two strings.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GallazaErrorResponse implements Parcelable {

    public static final Creator<GallazaErrorResponse> CREATOR = new Creator<GallazaErrorResponse>() {
        @Override
        public GallazaErrorResponse createFromParcel(Parcel in) {
            return new GallazaErrorResponse(in);
        }

        @Override
        public GallazaErrorResponse[] newArray(int size) {
            return new GallazaErrorResponse[size];
        }
    };

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("identifier")
    @Expose
    private String identifier;

    /**
     * Reads message before identifier, matching writeToParcel.
     */
    protected GallazaErrorResponse(Parcel in) {
        message = in.readString();
        identifier = in.readString();
    }

    /**
     * Takes identifier first and message second, the reverse of the parcel order, so callers must
     * not swap the arguments.
     */
    public GallazaErrorResponse(String identifier, String message) {
        this.identifier = identifier;
        this.message = message;
    }

    @Override
    public String toString() {
        return "GallazaErrorResponse{" +
                "message='" + message + '\'' +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes message first and identifier second; the Parcel constructor depends on this
        // order.
        dest.writeString(message);
        dest.writeString(identifier);
    }
}
