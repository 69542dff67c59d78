/*
 * Converts the internal authentication result into the public response, adding a typed status
 * parsed from the raw status string.
 */
package com.gallaza.gallazaSdk.helpers;

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse;
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal;

public class AuthenticationResultConverter {
    public AuthenticationResultConverter() {

    }

    public AuthenticationResultResponse convert(AuthenticationResultResponseInternal authenticationResultResponseInternal) {
        String identificationStatus = authenticationResultResponseInternal.getIdentificationStatus();

        // This is the fallback: any string that matches none of the branches stays DENIED. For
        // example, "EXPIRED" maps to DENIED, while "REVIEWING" maps to REVIEWING.
        GallazaIdentificationStatus identificationStatus1 = GallazaIdentificationStatus.DENIED;

        // Matching is exact and case-sensitive. The raw status must be non-null because equals is
        // called on it directly.
        if(identificationStatus.equals("APPROVED")){
            identificationStatus1 = GallazaIdentificationStatus.APPROVED;
        } else if (identificationStatus.equals("DENIED")){
            identificationStatus1 = GallazaIdentificationStatus.DENIED;
        } else if (identificationStatus.equals("SUSPECTED")){
            identificationStatus1 = GallazaIdentificationStatus.SUSPECTED;
        } else if (identificationStatus.equals("REVIEWING")){
            identificationStatus1 = GallazaIdentificationStatus.REVIEWING;
        }

        // The raw status string is kept next to the parsed enum, and the error message is passed
        // through unchanged.
        return new AuthenticationResultResponse(
                authenticationResultResponseInternal.getIdentificationStatus(),
                authenticationResultResponseInternal.getErrorMessage(),
                identificationStatus1
        );

    }
}
