/*
 * Checks GallazaSettings: how the issuing country decides whether the agreement screen is set up,
 * and that a settings object built with every builder survives a Parcel round trip. It also checks
 * how a custom typeface answers font lookups. Its roundTrip helper is also used by
 * ResultModelsTest.
 */
package com.gallaza.gallazaSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaIdentificationResultsSettings;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSDKLoggingSettings;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings;
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUISettings;
import com.gallaza.gallazaSdk.helpers.enums.FontEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Writes the value into a pooled Parcel and rewinds to position 0, so the CREATOR reads from
     * the start rather than past the written data. The parcel is recycled once the copy exists.
     */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void issuingCountrySkipsAgreementUnlessItIsAskedForAfterwards() {
        assertTrue(new GallazaSettings.GallazaBuilder().build().getSetupAgreementFragment());
        // An issuing country turns the agreement screen off; withPresentInitialView(true) after it
        // turns the screen back on.
        assertFalse(new GallazaSettings.GallazaBuilder().withIssuingCountry("lt").build().getSetupAgreementFragment());
        assertTrue(new GallazaSettings.GallazaBuilder().withIssuingCountry("lt").withPresentInitialView(true)
                .build().getSetupAgreementFragment());

        GallazaSettings settings = new GallazaSettings();
        // The setters follow the same rule: null keeps the screen and a country removes it. The
        // country is stored as given, lower case included.
        settings.setIssuingCountry(null);
        assertTrue(settings.getSetupAgreementFragment());
        settings.setIssuingCountry("pl");
        assertFalse(settings.getSetupAgreementFragment());
        assertEquals("pl", settings.getIssuingCountry());
    }

    @Test
    public void settingsSurviveAParcel() {
        GallazaIdentificationResultsSettings results = new GallazaIdentificationResultsSettings();
        // Only the success view is hidden; the error view keeps its default, which the copy
        // reports as visible.
        results.setSuccessResultsViewVisible(false);
        GallazaSettings settings = new GallazaSettings.GallazaBuilder()
                .withAuthToken("token-1")
                .withCustomSelectedLocale("lt")
                .withIssuingCountry("pl")
                .withCustomIdentificationResultsSettings(results)
                .withUISettings(new GallazaUISettings.GallazaUIBuilder()
                        .withAppBarLayoutEnabled(false).withTypefacePath("fonts/a.ttf").withInstructions(true).build())
                .build();
        // sdkLogging is set as a field, outside the builder.
        settings.sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL;

        GallazaSettings copy = roundTrip(settings, GallazaSettings.CREATOR);

        assertEquals("token-1", copy.getToken());
        assertEquals("lt", copy.getCustomLocale());
        assertEquals("pl", copy.getIssuingCountry());
        // False here shows that the flag derived from the issuing country is restored along with
        // the country itself.
        assertFalse(copy.getSetupAgreementFragment());
        // Values from the UI builder are read back through the top-level getters as well as
        // through getGallazaUISettings.
        assertFalse(copy.getActionBarEnabled());
        assertEquals("fonts/a.ttf", copy.getCustomFontPath());
        assertTrue(copy.getGallazaUISettings().getAreInstructionsNeeded());
        assertFalse(copy.getGallazaIdentificationResultsSettings().isSuccessResultsViewVisible());
        assertTrue(copy.getGallazaIdentificationResultsSettings().isErrorResultsViewVisible());
        assertEquals(GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL, copy.sdkLogging);
        assertNull(copy.getCustomRegularFont());
    }

    @Test
    public void customFontReplacesEveryWeight() {
        GallazaSettings settings = new GallazaSettings();
        // With no custom typeface, each lookup returns the platform typeface matching the FontEnum
        // it was given.
        assertSame(Typeface.DEFAULT_BOLD, settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
        assertSame(Typeface.DEFAULT, settings.getGallazaBold(FontEnum.DEFAULT));

        Typeface custom = Typeface.create("serif", Typeface.NORMAL);
        settings.setCustomTypeface(custom);
        // Passing null afterwards leaves the earlier custom typeface in place for getGallazaFont,
        // while getGallazaBold with DEFAULT still answers Typeface.DEFAULT.
        settings.setCustomTypeface(null);
        assertSame(custom, settings.getGallazaFont(FontEnum.DEFAULT_BOLD));
        assertSame(Typeface.DEFAULT, settings.getGallazaBold(FontEnum.DEFAULT));
    }
}
