/*
 * Carries the caller-facing result of an identification. Gson annotations map the raw status
 * string and an optional localized error message from JSON, and a status enum comes in through the
 * constructor. It travels between components as a Parcelable, writing the string, the nested
 * message and the enum's name in that order and reading them back in the same order.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus;

public class AuthenticationResultResponse implements Parcelable {

    @SerializedName("identificationStatus")
    @Expose
    private String identificationStatus;
    @SerializedName("errorMessage")
    @Expose
    @Nullable
    private ErrorMessage errorMessage;
    /**
     * Carries no Gson annotations; the public constructor is the way shown to set it.
     */
    private GallazaIdentificationStatus gallazaIdentificationStatus;

    public AuthenticationResultResponse(String identificationStatus, ErrorMessage errorMessage, GallazaIdentificationStatus gallazaIdentificationStatus) {
        this.identificationStatus = identificationStatus;
        this.errorMessage = errorMessage;
        this.gallazaIdentificationStatus = gallazaIdentificationStatus;
    }

    protected AuthenticationResultResponse(Parcel in) {
        identificationStatus = in.readString();
        // The nested message may be null: writeParcelable records that, and readParcelable then
        // returns null.
        errorMessage = in.readParcelable(ErrorMessage.class.getClassLoader());
        // valueOf rebuilds the enum from the name written by writeToParcel and throws
        // IllegalArgumentException if the name matches no constant.
        gallazaIdentificationStatus = GallazaIdentificationStatus.valueOf(in.readString());
    }

    public static final Creator<AuthenticationResultResponse> CREATOR = new Creator<AuthenticationResultResponse>() {
        @Override
        public AuthenticationResultResponse createFromParcel(Parcel in) {
            return new AuthenticationResultResponse(in);
        }

        @Override
        public AuthenticationResultResponse[] newArray(int size) {
            return new AuthenticationResultResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identificationStatus);
        dest.writeParcelable(errorMessage, flags);
        // name() needs a non-null status; a null here throws a NullPointerException while writing.
        dest.writeString(gallazaIdentificationStatus.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIdentificationStatus() {
        return identificationStatus;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }

    public GallazaIdentificationStatus getGallazaIdentificationStatus() {
        return gallazaIdentificationStatus;
    }

    @Override
    public String toString() {
        return "AuthenticationResultResponse{" +
                "identificationStatus='" + identificationStatus + '\'' +
                ", errorMessage=" + errorMessage +
                ", gallazaIdentificationStatus=" + gallazaIdentificationStatus +
                '}';
    }

}
