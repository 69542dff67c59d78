/*
 * Checks the path from server JSON to the host's result. Gson fills the internal model, and
 * AuthenticationResultConverter turns it into an AuthenticationResultResponse carrying a
 * GallazaIdentificationStatus. Both that response and GallazaError must come back unchanged from a
 * Parcel round trip made with SettingsTest.roundTrip.
 */
package com.gallaza.gallazaSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal;
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.ErrorMessage;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError;
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse;
import com.gallaza.gallazaSdk.helpers.AuthenticationResultConverter;
import com.gallaza.gallazaSdk.helpers.GallazaIdentificationStatus;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultModelsTest {

    private static AuthenticationResultResponse convert(String json) {
        AuthenticationResultResponseInternal internal = new Gson().fromJson(json, AuthenticationResultResponseInternal.class);
        return new AuthenticationResultConverter().convert(internal);
    }

    @Test
    public void serverStatusBecomesTheHostsStatus() {
        // Each enum value's getStatus string must convert back to that value, so a status whose
        // string the converter doesn't recognise makes this loop fail.
        for (GallazaIdentificationStatus status : GallazaIdentificationStatus.values()) {
            AuthenticationResultResponse response = convert("{\"identificationStatus\":\"" + status.getStatus() + "\"}");
            assertEquals(status, response.getGallazaIdentificationStatus());
        }
        // A status string outside the enum is expected to fall to DENIED, while
        // getIdentificationStatus still returns the raw server string. The error message carries
        // one text per language key.
        AuthenticationResultResponse unknown = convert("{\"identificationStatus\":\"EXPIRED\","
                + "\"errorMessage\":{\"en\":\"Expired\",\"lt\":\"a\",\"ru\":\"b\",\"pl\":\"c\"}}");
        assertEquals(GallazaIdentificationStatus.DENIED, unknown.getGallazaIdentificationStatus());
        assertEquals("EXPIRED", unknown.getIdentificationStatus());

        // The derived status and the nested error message must both be written to and read back
        // from the parcel.
        AuthenticationResultResponse copy = SettingsTest.roundTrip(unknown, AuthenticationResultResponse.CREATOR);
        assertEquals(GallazaIdentificationStatus.DENIED, copy.getGallazaIdentificationStatus());
        assertEquals("Expired", copy.getErrorMessage().getEn());
    }

    @Test
    public void errorKeepsItsIdentifierFlagAndDelay() {
        GallazaError error = new GallazaError(new GallazaErrorResponse("AUTH_TOKEN_INVALID", "Unknown token"), false, 1000);
        GallazaError copy = SettingsTest.roundTrip(error, GallazaError.CREATOR);
        assertEquals("AUTH_TOKEN_INVALID", copy.getGallazaErrorResponse().getIdentifier());
        assertEquals("Unknown token", copy.getGallazaErrorResponse().getMessage());
        assertEquals(Boolean.FALSE, copy.getTerminateWithoutWaitingResult());
        assertEquals(1000, copy.getSeconds());
        // The one-argument constructor leaves the flag null, and the parcel must keep that null
        // apart from false.
        assertNull(SettingsTest.roundTrip(new GallazaError(null), GallazaError.CREATOR).getTerminateWithoutWaitingResult());
    }
}
