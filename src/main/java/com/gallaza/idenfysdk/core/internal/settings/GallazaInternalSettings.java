/*
 * A Parcelable pair of flags, both false until set. writeToParcel stores each flag as one byte,
 * and CREATOR rebuilds the object through the Parcel constructor, which reads those bytes back in
 * the same order.
 */
package com.gallaza.idenfysdk.core.internal.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the session stands, kept across a restart of the activity: whether the session was
 * started on the server and whether the agreement screen was closed.
 */
public class GallazaInternalSettings implements Parcelable {

    /**
     * Android's Parcel machinery uses this to rebuild instances; createFromParcel passes the
     * parcel to the protected constructor.
     */
    public static final Creator<GallazaInternalSettings> CREATOR = new Creator<GallazaInternalSettings>() {
        @Override
        public GallazaInternalSettings createFromParcel(Parcel in) {
            return new GallazaInternalSettings(in);
        }

        @Override
        public GallazaInternalSettings[] newArray(int size) {
            return new GallazaInternalSettings[size];
        }
    };

    private boolean sessionsStarted = false;
    private boolean initialViewClosed = false;

    public GallazaInternalSettings() {
    }

    /**
     * Reads the flags in the order writeToParcel wrote them, and any nonzero byte counts as true;
     * reordering only one side would swap the two values.
     */
    protected GallazaInternalSettings(Parcel in) {
        sessionsStarted = in.readByte() != 0;
        initialViewClosed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (sessionsStarted ? 1 : 0));
        dest.writeByte((byte) (initialViewClosed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSessionsStarted() {
        return sessionsStarted;
    }

    public void setSessionsStarted(boolean sessionsStarted) {
        this.sessionsStarted = sessionsStarted;
    }

    public boolean isInitialViewClosed() {
        return initialViewClosed;
    }

    public void setInitialViewClosed(boolean initialViewClosed) {
        this.initialViewClosed = initialViewClosed;
    }
}
