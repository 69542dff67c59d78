/*
 * Holds the SDK's display options and carries them between Android components as a Parcelable: a
 * loading view id, whether the action bar shows, a font path, whether instructions show,
 * results-screen settings and optional liveness settings. A caller fills a GallazaUIBuilder and
 * calls build(). build() copies the builder's values into a new instance and attaches liveness
 * settings only when the liveness library's class can be loaded. writeToParcel and the Parcel
 * constructor handle the fields in the same order. Both decide whether the liveness block is
 * present by the same class lookup, so writer and reader stay in step.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallaza.idenfyliveness.GallazaLivenessUISettings;

/**
 * UI options for the SDK, built with GallazaUIBuilder and passed between components as a
 * Parcelable.
 */
public class GallazaUISettings implements Parcelable {

    /**
     * Lets the Android framework rebuild instances from a Parcel through the protected
     * constructor, and allocate typed arrays.
     */
    public static final Creator<GallazaUISettings> CREATOR = new Creator<GallazaUISettings>() {
        @Override
        public GallazaUISettings createFromParcel(Parcel in) {
            return new GallazaUISettings(in);
        }

        @Override
        public GallazaUISettings[] newArray(int size) {
            return new GallazaUISettings[size];
        }
    };

    /**
     * Layout id of the custom loading view, with null meaning none was set; as an Integer its
     * absence can be marked in the parcel by a leading zero byte.
     */
    private Integer customResultsViewSpinner = null;
    private boolean actionBarEnabled = true;
    private String customFontPath;
    /**
     * Tri-state flag: null, true or false, each written to the parcel as its own byte value.
     */
    private Boolean areInstructionsNeeded = false;

    private GallazaIdentificationResultsUISettings identificationResultsUISettings = new GallazaIdentificationResultsUISettings();
    /**
     * Stays null unless supplied through the setter or the builder, and goes into the parcel only
     * when the liveness helper class is on the classpath.
     */
    private GallazaLivenessUISettings gallazaLivenessUISettings;

    protected GallazaUISettings(Parcel in) {
        // A leading byte of 0 means the spinner id was null and no int follows; any other value
        // means an int follows.
        if (in.readByte() == 0) {
            customResultsViewSpinner = null;
        } else {
            customResultsViewSpinner = in.readInt();
        }
        actionBarEnabled = in.readByte() != 0;
        customFontPath = in.readString();

        byte tmpAreInstructionsNeeded = in.readByte();
        // Byte 0 restores null, 1 restores true and any other value restores false; a false
        // written as 2 reads back as false because 2 is neither 0 nor 1.
        areInstructionsNeeded = tmpAreInstructionsNeeded == 0 ? null : tmpAreInstructionsNeeded == 1;
        identificationResultsUISettings = in.readParcelable(GallazaIdentificationResultsUISettings.class.getClassLoader());
        // Class.forName throws when the liveness helper is absent, and the read is then skipped;
        // writeToParcel skips its write under the same condition, so writer and reader must see
        // the same classpath.
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper");
            gallazaLivenessUISettings = in.readParcelable(GallazaLivenessUISettings.class.getClassLoader());
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates settings from the values collected by an GallazaUIBuilder.
     */
    private GallazaUISettings(GallazaUIBuilder builder) {

        // The builder's customLoadingView becomes the spinner id and appBarLayoutEnabled becomes
        // actionBarEnabled; liveness settings are not copied here but attached afterwards by
        // build().
        this.customResultsViewSpinner = builder.customLoadingView;
        this.actionBarEnabled = builder.appBarLayoutEnabled;
        this.areInstructionsNeeded = builder.areInstructionsNeeded;
        this.customFontPath = builder.customFontPath;
        this.identificationResultsUISettings = builder.identificationResultsUISettings;
    }

    /**
     * Leaves every field at its declared default: no spinner, action bar on, instructions off, a
     * fresh results-settings object and no liveness settings.
     */
    GallazaUISettings() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes fields in exactly the order the Parcel constructor reads them, so a change to one
        // side must be mirrored on the other.
        if (customResultsViewSpinner == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(customResultsViewSpinner);
        }
        dest.writeByte((byte) (actionBarEnabled ? 1 : 0));
        dest.writeString(customFontPath);
        // Encodes null as 0, true as 1 and false as 2.
        dest.writeByte((byte) (areInstructionsNeeded == null ? 0 : (areInstructionsNeeded ? 1 : 2)));
        dest.writeParcelable(identificationResultsUISettings, flags);
        try {
            Class.forName("com.gallaza.idenfyliveness.GallazaLivenessHelper");
            dest.writeParcelable(gallazaLivenessUISettings, flags);
        } catch (Exception ignored) {

        }

    }

    public Integer getCustomResultsViewSpinner() {
        return customResultsViewSpinner;
    }

    /**
     * Use this method to change initialization view [spinner]
     *
     * @param customResultsViewSpinner - new spinner view id
     */
    public void setCustomResultsViewSpinner(Integer customResultsViewSpinner) {
        this.customResultsViewSpinner = customResultsViewSpinner;
    }

    public boolean isActionBarEnabled() {
        return actionBarEnabled;
    }


    /**
     * Use this method to disable or enable sdk action bar.
     *
     * @param actionBarEnabled - new actionBar state
     */
    public void setActionBarEnabled(boolean actionBarEnabled) {
        this.actionBarEnabled = actionBarEnabled;
    }

    public Boolean getAreInstructionsNeeded() {
        return areInstructionsNeeded;
    }

    public void setAreInstructionsNeeded(Boolean areInstructionsNeeded) {
        this.areInstructionsNeeded = areInstructionsNeeded;
    }

    /**
     * Use this method to provide liveness settings.
     *
     * @param gallazaLivenessUISettings liveness settings for camera process
     */
    public void setGallazaLivenessUISettings(GallazaLivenessUISettings gallazaLivenessUISettings) {
        this.gallazaLivenessUISettings = gallazaLivenessUISettings;
        // Turns off light/dark mode on the supplied object itself, so the caller's instance
        // changes too; the argument must not be null because a method is called on it.
        this.gallazaLivenessUISettings.setLightDarkModeEnabled(false);
        this.gallazaLivenessUISettings = gallazaLivenessUISettings;
    }

    public GallazaIdentificationResultsUISettings getGallazaIdentificationResultsUISettings() {
        return identificationResultsUISettings;
    }


    public String getCustomFontPath() {
        return customFontPath;
    }

    /**
     * Sets the path of a custom font, for example "fonts/customFont.ttf".
     */
    public void setCustomFontPath(String customFontPath) {
        this.customFontPath = customFontPath;
    }

    public GallazaLivenessUISettings getGallazaLivenessUISettings() {
        return gallazaLivenessUISettings;
    }

    /**
     * Use this class to instance GallazaUISettings class
     */
    public static class GallazaUIBuilder {
        private boolean customViewsEnabled = false;
        private boolean actionBarEnabled = true;
        private boolean areInstructionsNeeded = false;
        private String customFontPath;
        private Integer customResultsViewSpinner = -1;
        /**
         * Copied into the settings' spinner id; null by default, meaning no custom loading view.
         */
        private Integer customLoadingView = null;
        private boolean appBarLayoutEnabled = true;
        private GallazaLivenessUISettings livenessUISettings;
        private GallazaIdentificationResultsUISettings identificationResultsUISettings = new GallazaIdentificationResultsUISettings();

        /**
         * Sets the path of a custom font, for example "fonts/customFont.ttf".
         */
        public GallazaUIBuilder withTypefacePath(String customFontPath) {
            this.customFontPath = customFontPath;
            return this;
        }

        /**
         * Use this method to enable and insert initial loading layout id
         */
        public GallazaUIBuilder withCustomLoadingView(Integer customLoadingImage) {
            this.customLoadingView = customLoadingImage;
            return this;
        }


        /**
         * You can pass liveness configuration by using this method
         */
        public GallazaUIBuilder withLivenessUISettings(GallazaLivenessUISettings livenessUISettings) {
            this.livenessUISettings = livenessUISettings;
            return this;
        }

        /**
         * Disable or enable app bar layout
         */
        public GallazaUIBuilder withAppBarLayoutEnabled(boolean switchValue) {
            this.appBarLayoutEnabled = switchValue;
            return this;
        }

        /**
         * Use this method to provide fine tune options for identification result screen
         *
         * @param identificationResultsUISettings provide identification results screen options
         */
        public GallazaUIBuilder withCustomIdentificationResultsUISettings(GallazaIdentificationResultsUISettings identificationResultsUISettings) {
            this.identificationResultsUISettings = identificationResultsUISettings;
            return this;
        }

        /**
         * Use this method to enable or disable instruction steps
         */
        public GallazaUIBuilder withInstructions(Boolean areInstructionsNeeded) {
            // The argument is unboxed into a primitive field, so passing null throws a
            // NullPointerException.
            this.areInstructionsNeeded = areInstructionsNeeded;
            return this;
        }

        public GallazaUISettings build() {
            GallazaUISettings settings = new GallazaUISettings(this);

            // Liveness settings are attached only when this class loads and a value was supplied;
            // a missing class throws, the throw is caught, and the field stays null.
            try {
                Class.forName("com.gallaza.idenfyliveness.GallazaLivenessUISettings");
                if (this.livenessUISettings != null) {
                    settings.setGallazaLivenessUISettings(livenessUISettings);
                }
            } catch (Throwable ignored) {
            }
            return settings;
        }

    }

}
