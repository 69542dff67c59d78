/*
 * Holds every option for one identification session and carries them between Android components as
 * a Parcelable. An instance can come from the token constructor, the no-arg constructor,
 * GallazaBuilder, or the Parcel constructor. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. Setting an issuing country, on either the builder or the
 * settings, also turns off the initial agreement view. The two Typeface fields and value are never
 * written to the parcel, so after a round trip the typefaces are null and value is back to 5.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallaza.gallazaSdk.helpers.enums.FontEnum;

public class GallazaSettings implements Parcelable {

    /**
     * Required by Parcelable; the framework uses it to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<GallazaSettings> CREATOR = new Creator<GallazaSettings>() {
        @Override
        public GallazaSettings createFromParcel(Parcel in) {
            return new GallazaSettings(in);
        }

        @Override
        public GallazaSettings[] newArray(int size) {
            return new GallazaSettings[size];
        }
    };

    public boolean optionalResultsChecking = false;
    private boolean setupAgreementFragment = true;
    private Typeface customRegularFont;
    private Typeface customBoldTypeface;
    String token;
    @Nullable
    private Boolean handleResultsChecking = false;
    @Nullable
    private String customLocale = null;
    @Nullable
    private boolean withStaticListener = false;
    private String customFontPath;
    private String issuingCountry = null;
    private Integer customBackgroundPath = -1;
    private Integer customResultsViewSpinner = null;
    private boolean actionBarEnabled = true;
    public boolean confirmationCompleted = false;
    private GallazaIdentificationResultsSettings identificationResultsSettings = new GallazaIdentificationResultsSettings();
    private GallazaUISettings uiSettings = new GallazaUISettings();
    private boolean customIdentificationLayout = false;
    private boolean withActivityResults = false;
    public int value = 5;
    /**
     * Parcelled by ordinal, so the writing and reading sides must share the same order of enum
     * constants.
     */
    public GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE;

    /**
     * @param token   your unique authentication token
     * @param context context
     */
    public GallazaSettings(@NonNull String token, @NonNull Context context) {
        // Stores only the token; every other option keeps its field default.
        this.token = token;
    }

    public GallazaSettings(GallazaBuilder builder) {
        this.customLocale = builder.customSelectedLocale;
        // Going through the setter means a non-null country clears setupAgreementFragment, but the
        // next line then overwrites it from the builder. Example: withIssuingCountry("lt")
        // followed by withPresentInitialView(true) leaves setupAgreementFragment true.
        this.setIssuingCountry(builder.issuingCountry);
        this.setupAgreementFragment = builder.presentInitialView;
        this.token = builder.authToken;
        this.customIdentificationLayout = builder.customResultsView;
        // builder.uiSettings is dereferenced here, so build() throws NullPointerException after
        // withUISettings(null).
        this.customResultsViewSpinner = builder.uiSettings.getCustomResultsViewSpinner();
        this.actionBarEnabled = builder.uiSettings.isActionBarEnabled();
        this.customFontPath = builder.uiSettings.getCustomFontPath();
        this.uiSettings = builder.uiSettings;

        // Keeps the default results settings when the builder was given none.
        if (builder.identificationResultsSettings != null) {
            this.identificationResultsSettings = builder.identificationResultsSettings;
        }
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel; any
     * mismatch shifts every later field.
     */
    protected GallazaSettings(Parcel in) {
        this.optionalResultsChecking = in.readByte() != 0;
        this.setupAgreementFragment = in.readByte() != 0;
        this.token = in.readString();
        byte tmpHandleResultsChecking = in.readByte();
        // Decodes the three-state byte: 0 gives null, 1 gives true, and any other value gives
        // false.
        this.handleResultsChecking = tmpHandleResultsChecking == 0 ? null : tmpHandleResultsChecking == 1;
        this.customLocale = in.readString();
        this.withStaticListener = in.readByte() != 0;
        this.customFontPath = in.readString();
        this.issuingCountry = in.readString();
        // A presence byte of 0 means the boxed value was null and no int follows.
        if (in.readByte() == 0) {
            this.customBackgroundPath = null;
        } else {
            this.customBackgroundPath = in.readInt();
        }
        if (in.readByte() == 0) {
            this.customResultsViewSpinner = null;
        } else {
            this.customResultsViewSpinner = in.readInt();
        }
        this.actionBarEnabled = in.readByte() != 0;
        this.confirmationCompleted = in.readByte() != 0;
        // Nested Parcelables are read with their own class loader so the framework can find their
        // CREATOR.
        this.identificationResultsSettings = in.readParcelable(GallazaIdentificationResultsSettings.class.getClassLoader());
        this.uiSettings = in.readParcelable(GallazaUISettings.class.getClassLoader());
        this.customIdentificationLayout = in.readByte() != 0;
        this.withActivityResults = in.readByte() != 0;
        // Indexes the enum by the stored ordinal; an ordinal outside the constant range throws
        // ArrayIndexOutOfBoundsException.
        this.sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.values()[in.readInt()];
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.optionalResultsChecking ? 1 : 0));
        dest.writeByte((byte) (setupAgreementFragment ? 1 : 0));
        dest.writeString(this.token);
        dest.writeByte((byte) (handleResultsChecking == null ? 0 : handleResultsChecking ? 1 : 2));
        dest.writeString(this.customLocale);
        dest.writeByte((byte) (this.withStaticListener ? 1 : 0));
        dest.writeString(this.customFontPath);
        dest.writeString(this.issuingCountry);
        // Boxed Integers are written as a presence byte, followed by the int only when non-null,
        // so the reader can restore null.
        if (this.customBackgroundPath == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.customBackgroundPath);
        }
        if (this.customResultsViewSpinner == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.customResultsViewSpinner);
        }
        dest.writeByte((byte) (this.actionBarEnabled ? 1 : 0));
        dest.writeByte((byte) (this.confirmationCompleted ? 1 : 0));
        dest.writeParcelable(this.identificationResultsSettings, flags);
        dest.writeParcelable(this.uiSettings, flags);
        dest.writeByte((byte) (this.customIdentificationLayout ? 1 : 0));
        dest.writeByte((byte) (this.withActivityResults ? 1 : 0));
        dest.writeInt(this.sdkLogging.ordinal());
    }

    /**
     * Leaves every field at its default. GallazaController uses this constructor for its starting
     * settings.
     */
    public GallazaSettings() {
    }

    public int describeContents() {
        return 0;
    }

    public GallazaIdentificationResultsSettings getGallazaIdentificationResultsSettings() {
        return identificationResultsSettings;
    }

    public void setGallazaIdentificationResultsSettings(GallazaIdentificationResultsSettings identificationResultsSettings) {
        this.identificationResultsSettings = identificationResultsSettings;
    }

    public void setIsActionBarEnabled(boolean enabled) {
        actionBarEnabled = enabled;
    }

    public boolean getActionBarEnabled() {
        return actionBarEnabled;
    }


    public boolean isCustomIdentificationLayout() {
        return customIdentificationLayout;
    }

    public void setCustomIdentificationLayout(boolean customIdentificationLayout) {
        this.customIdentificationLayout = customIdentificationLayout;
    }


    public String getCustomFontPath() {
        return customFontPath;
    }

    @Nullable
    public boolean isWithStaticListener() {
        return withStaticListener;
    }

    public void setWithStaticListener(@Nullable boolean withStaticListener) {
        this.withStaticListener = withStaticListener;
    }

    public boolean isWithActivityResults() {
        return withActivityResults;
    }

    public void setWithActivityResults(boolean withActivityResults) {
        this.withActivityResults = withActivityResults;
    }

    /**
     * A custom regular font, once set, overrides the enum's typeface for every FontEnum value.
     */
    public Typeface getGallazaFont(FontEnum font) {
        if (customRegularFont != null) {
            return customRegularFont;
        } else return font.getTypeface();
    }

    public Typeface getCustomRegularFont() {
        return customRegularFont;
    }

    public Typeface getCustomBoldTypeFace() {
        return customBoldTypeface;
    }

    public void setFont(String customFontPath) {
        this.customFontPath = customFontPath;
    }


    /**
     * A null argument is ignored and keeps the current country. A non-null one is stored and also
     * turns off the agreement fragment, so setIssuingCountry("lt") makes getSetupAgreementFragment
     * return false.
     */
    public void setIssuingCountry(String issuingCountry) {
        if (issuingCountry != null) {
            this.issuingCountry = issuingCountry;
            setupAgreementFragment = false;
        }

    }

    public String getIssuingCountry() {
        return this.issuingCountry;
    }

    @Nullable
    public Boolean getHandleResultsChecking() {
        return handleResultsChecking;
    }

    public String getToken() {
        return token;
    }

    public void setCustomLocale(String locale) {
        customLocale = locale;
    }

    public String getCustomLocale() {
        return customLocale;
    }

    public boolean getSetupAgreementFragment() {
        return setupAgreementFragment;
    }

    /**
     * @param handleResultsChecking whether result fragment handling shall be handled by SDK or application.
     */

    void setHandleResultsChecking(boolean handleResultsChecking) {
        this.handleResultsChecking = handleResultsChecking;
    }

    @Override
    public String toString() {
        return "GallazaSettings{" +
                ", setupAgreementFragment='" + setupAgreementFragment + '\'' +
                ", font=" + customRegularFont +
                ", token='" + token + '\'' +
                ", handleResultsChecking=" + handleResultsChecking +
                '}';
    }


    /**
     * A null argument is ignored, so an earlier typeface stays in place.
     */
    public void setCustomTypeface(Typeface customRegularFont) {
        if (customRegularFont != null) {
            this.customRegularFont = customRegularFont;
        }
    }

    public void setCustomTypefaceBold(Typeface customBoldTypeface) {
        if (customBoldTypeface != null) {
            this.customBoldTypeface = customBoldTypeface;
        }
    }

    public Typeface getGallazaBold(FontEnum font) {
        if (customBoldTypeface != null) {
            return customBoldTypeface;
        } else return font.getTypeface();
    }

    public GallazaUISettings getGallazaUISettings() {
        return uiSettings;
    }

    public void setGallazaUISettings(GallazaUISettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    public Integer getCustomBackgroundPath() {
        return customBackgroundPath;
    }

    public Integer getCustomResultsViewSpinner() {
        return customResultsViewSpinner;
    }

    public void setCustomResultsSpinner(int customResultsViewSpinner) {
        this.customResultsViewSpinner = customResultsViewSpinner;
    }

    /**
     * Each with-method sets one option and returns the same builder for chaining. build() passes
     * the builder itself to the GallazaSettings constructor, which copies what it needs.
     */
    public static class GallazaBuilder {
        @Nullable
        private String authToken;
        @Nullable
        private Boolean handleResultsChecking = false;
        String customSelectedLocale = null;
        private String issuingCountry = null;
        boolean presentInitialView = true;
        boolean customResultsView = false;
        GallazaUISettings uiSettings = new GallazaUISettings();
        /**
         * Stays null unless set, in which case the settings keep their own default results
         * settings.
         */
        private GallazaIdentificationResultsSettings identificationResultsSettings;


        public GallazaBuilder withAuthToken(String token) {
            authToken = token;
            return this;
        }


        public GallazaBuilder withCustomIdentificationResultsSettings(GallazaIdentificationResultsSettings identificationResultsSettings) {
            this.identificationResultsSettings = identificationResultsSettings;
            return this;
        }


        public GallazaBuilder withCustomSelectedLocale(String locale) {
            customSelectedLocale = locale;
            return this;
        }


        public GallazaBuilder withPresentInitialView(boolean presentInitialView) {
            this.presentInitialView = presentInitialView;
            return this;
        }


        public GallazaBuilder withCustomResultsView(boolean custom) {
            customResultsView = custom;
            return this;
        }


        public GallazaBuilder withUISettings(GallazaUISettings uiSettings) {
            this.uiSettings = uiSettings;
            return this;
        }


        /**
         * Clears presentInitialView, so call order matters: withPresentInitialView(true) after
         * this call turns the initial view back on.
         */
        public GallazaBuilder withIssuingCountry(String issuingCountry) {
            this.issuingCountry = issuingCountry;
            presentInitialView = false;
            return this;
        }

        public GallazaSettings build() {
            return new GallazaSettings(this);
        }
    }
}
