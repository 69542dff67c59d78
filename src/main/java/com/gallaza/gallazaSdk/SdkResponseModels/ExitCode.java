/*
 * Wraps a nullable integer exit code so it can be passed between components as a Parcelable.
 */
package com.gallaza.gallazaSdk.SdkResponseModels;

import android.os.Parcel;
import android.os.Parcelable;

public class ExitCode implements Parcelable {

    /**
     * Exit code provided by the SDK.
     */
    Integer exitCode;

    public ExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    protected ExitCode(Parcel in) {
        // A presence byte comes before the value: 0 means null with no int following, 1 means an
        // int follows.
        if (in.readByte() == 0) {
            exitCode = null;
        } else {
            exitCode = in.readInt();
        }
    }

    public static final Creator<ExitCode> CREATOR = new Creator<ExitCode>() {
        @Override
        public ExitCode createFromParcel(Parcel in) {
            return new ExitCode(in);
        }

        @Override
        public ExitCode[] newArray(int size) {
            return new ExitCode[size];
        }
    };

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    @Override
    public String toString() {
        return "ExitCode{" +
                "exitCode=" + exitCode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An exit code of 5 is written as byte 1 then int 5, and a null code as the single byte 0,
        // which is why the reader checks the byte first.
        if (exitCode == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(exitCode);
        }
    }
}
