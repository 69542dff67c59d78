/*
 * Keeps the liveness screen's look as plain fields that travel between components in a Parcel: one
 * byte for the light/dark switch, then nine ints in declaration order, read back by the protected
 * constructor in the same order. GallazaLivenessUIHelper copies the main foreground, feedback
 * background and frame background colours into the vendor customization, each only when nonzero.
 * Setters store any int with no range check.
 */
package com.gallaza.idenfyliveness;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Colours and sizes of the liveness check screen. A colour of 0 keeps the vendor's default.
 */
public class GallazaLivenessUISettings implements Parcelable {

    /**
     * Android finds this static CREATOR to rebuild the object; it delegates to the Parcel
     * constructor, and newArray returns an array of nulls for the caller to fill.
     */
    public static final Creator<GallazaLivenessUISettings> CREATOR = new Creator<GallazaLivenessUISettings>() {
        @Override
        public GallazaLivenessUISettings createFromParcel(Parcel in) {
            return new GallazaLivenessUISettings(in);
        }

        @Override
        public GallazaLivenessUISettings[] newArray(int size) {
            return new GallazaLivenessUISettings[size];
        }
    };

    /**
     * The only field with a non-zero default: a new object has light/dark mode on, while every
     * colour and size starts at 0.
     */
    private boolean lightDarkModeEnabled = true;
    /**
     * Colours are packed ARGB ints. For the three that GallazaLivenessUIHelper copies, 0 is read
     * as unset, so that exact value can never be applied.
     */
    private int livenessFeedbackBackgroundColor;
    private int livenessFrameBackgroundColor;
    private int livenessMainBackgroundColor;
    private int livenessMainForegroundColor;
    private int livenessIdentificationProgressStrokeColor;
    private int livenessIdentificationOvalProgressColor1;
    private int livenessIdentificationOvalProgressColor2;
    /**
     * Sizes are stored as given, with no unit conversion or check for negative values.
     */
    private int livenessIdentificationProgressStrokeWidth;
    private int livenessIdentificationProgressRadialOffset;

    /**
     * Leaves every field at its default; callers fill it through the setters before parceling or
     * applying it.
     */
    public GallazaLivenessUISettings() {
    }

    /**
     * Must mirror writeToParcel step for step: one byte, where any nonzero value is true, then
     * nine ints. Reordering either side, or adding a field to only one, shifts every later value.
     */
    protected GallazaLivenessUISettings(Parcel in) {
        lightDarkModeEnabled = in.readByte() != 0;
        livenessFeedbackBackgroundColor = in.readInt();
        livenessFrameBackgroundColor = in.readInt();
        livenessMainBackgroundColor = in.readInt();
        livenessMainForegroundColor = in.readInt();
        livenessIdentificationProgressStrokeColor = in.readInt();
        livenessIdentificationOvalProgressColor1 = in.readInt();
        livenessIdentificationOvalProgressColor2 = in.readInt();
        livenessIdentificationProgressStrokeWidth = in.readInt();
        livenessIdentificationProgressRadialOffset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as a byte of 1 or 0 because the constructor reads it with readByte.
        dest.writeByte((byte) (lightDarkModeEnabled ? 1 : 0));
        dest.writeInt(livenessFeedbackBackgroundColor);
        dest.writeInt(livenessFrameBackgroundColor);
        dest.writeInt(livenessMainBackgroundColor);
        dest.writeInt(livenessMainForegroundColor);
        dest.writeInt(livenessIdentificationProgressStrokeColor);
        dest.writeInt(livenessIdentificationOvalProgressColor1);
        dest.writeInt(livenessIdentificationOvalProgressColor2);
        dest.writeInt(livenessIdentificationProgressStrokeWidth);
        dest.writeInt(livenessIdentificationProgressRadialOffset);
    }

    /**
     * Zero: none of the written values is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isLightDarkModeEnabled() {
        return lightDarkModeEnabled;
    }

    public void setLightDarkModeEnabled(boolean lightDarkModeEnabled) {
        this.lightDarkModeEnabled = lightDarkModeEnabled;
    }

    public int getLivenessFeedbackBackgroundColor() {
        return livenessFeedbackBackgroundColor;
    }

    /**
     * Any int is accepted; 0 makes GallazaLivenessUIHelper leave the vendor's feedback background
     * as it was.
     */
    public void setLivenessFeedbackBackgroundColor(int color) {
        this.livenessFeedbackBackgroundColor = color;
    }

    public int getLivenessFrameBackgroundColor() {
        return livenessFrameBackgroundColor;
    }

    public void setLivenessFrameBackgroundColor(int color) {
        this.livenessFrameBackgroundColor = color;
    }

    public int getLivenessMainBackgroundColor() {
        return livenessMainBackgroundColor;
    }

    public void setLivenessMainBackgroundColor(int color) {
        this.livenessMainBackgroundColor = color;
    }

    public int getLivenessMainForegroundColor() {
        return livenessMainForegroundColor;
    }

    public void setLivenessMainForegroundColor(int color) {
        this.livenessMainForegroundColor = color;
    }

    public int getLivenessIdentificationProgressStrokeColor() {
        return livenessIdentificationProgressStrokeColor;
    }

    public void setLivenessIdentificationProgressStrokeColor(int color) {
        this.livenessIdentificationProgressStrokeColor = color;
    }

    public int getLivenessIdentificationOvalProgressColor1() {
        return livenessIdentificationOvalProgressColor1;
    }

    public void setLivenessIdentificationOvalProgressColor1(int color) {
        this.livenessIdentificationOvalProgressColor1 = color;
    }

    public int getLivenessIdentificationOvalProgressColor2() {
        return livenessIdentificationOvalProgressColor2;
    }

    public void setLivenessIdentificationOvalProgressColor2(int color) {
        this.livenessIdentificationOvalProgressColor2 = color;
    }

    public int getLivenessIdentificationProgressStrokeWidth() {
        return livenessIdentificationProgressStrokeWidth;
    }

    public void setLivenessIdentificationProgressStrokeWidth(int width) {
        this.livenessIdentificationProgressStrokeWidth = width;
    }

    public int getLivenessIdentificationProgressRadialOffset() {
        return livenessIdentificationProgressRadialOffset;
    }

    public void setLivenessIdentificationProgressRadialOffset(int offset) {
        this.livenessIdentificationProgressRadialOffset = offset;
    }
}
