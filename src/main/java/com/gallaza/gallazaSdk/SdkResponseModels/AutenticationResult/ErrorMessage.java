/*
 * Holds one error message in four languages, each read by Gson from the JSON key of the same name
 * (en, lt, ru, pl). It is parceled as four strings in that fixed order, which the Parcel
 * constructor and writeToParcel must keep identical.
 */
package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorMessage implements Parcelable {

    @SerializedName("en")
    @Expose
    private String en;
    @SerializedName("lt")
    @Expose
    private String lt;
    @SerializedName("ru")
    @Expose
    private String ru;
    @SerializedName("pl")
    @Expose
    private String pl;

    /**
     * Reads en, lt, ru, pl in the order writeToParcel writes them; a field comes back null if null
     * was written.
     */
    protected ErrorMessage(Parcel in) {
        en = in.readString();
        lt = in.readString();
        ru = in.readString();
        pl = in.readString();
    }

    /**
     * Lets code build a message directly; the arguments follow the same en, lt, ru, pl order as
     * the parcel.
     */
    public ErrorMessage(String en, String lt, String ru, String pl) {
        this.en = en;
        this.lt = lt;
        this.ru = ru;
        this.pl = pl;
    }

    public static final Creator<ErrorMessage> CREATOR = new Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel in) {
            return new ErrorMessage(in);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getLt() {
        return lt;
    }

    public void setLt(String lt) {
        this.lt = lt;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getPl() {
        return pl;
    }

    public void setPl(String pl) {
        this.pl = pl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(en);
        dest.writeString(lt);
        dest.writeString(ru);
        dest.writeString(pl);
    }

    /**
     * Prints all four languages, with absent ones shown as null.
     */
    @Override
    public String toString() {
        return "ErrorMessage{" +
                "en='" + en + '\'' +
                ", lt='" + lt + '\'' +
                ", ru='" + ru + '\'' +
                ", pl='" + pl + '\'' +
                '}';
    }
}
