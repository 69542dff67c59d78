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
        GallazaIdentificationStatus status = GallazaIdentificationStatus.DENIED;

        // Matching is exact and case-sensitive. The raw status must be non-null because equals is
        // called on it directly.
        if(identificationStatus.equals("APPROVED")){
            status = GallazaIdentificationStatus.APPROVED;
        } else if (identificationStatus.equals("DENIED")){
            status = GallazaIdentificationStatus.DENIED;
        } else if (identificationStatus.equals("SUSPECTED")){
            status = GallazaIdentificationStatus.SUSPECTED;
        } else if (identificationStatus.equals("REVIEWING")){
            status = GallazaIdentificationStatus.REVIEWING;
        }

        // The raw status string is kept next to the parsed enum, and the error message is passed
        // through unchanged.
        return new AuthenticationResultResponse(
                authenticationResultResponseInternal.getIdentificationStatus(),
                authenticationResultResponseInternal.getErrorMessage(),
                status
        );

    }
}
