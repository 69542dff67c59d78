package com.gallaza.gallazaSdk.helpers;

/**
 * Identification outcome; the status is the server's string for it.
 */
public enum GallazaIdentificationStatus {
    APPROVED("APPROVED"),
    DENIED("DENIED"),
    SUSPECTED("SUSPECTED"),
    REVIEWING("REVIEWING");

    private final String status;

    GallazaIdentificationStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
