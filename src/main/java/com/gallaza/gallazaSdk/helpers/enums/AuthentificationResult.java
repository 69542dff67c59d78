package com.gallaza.gallazaSdk.helpers.enums;

/**
 * How a flow started with GallazaController.initialize ended: the identification status, or the
 * person leaving, or an error.
 */
public enum AuthentificationResult {
    APPROVED,
    DENIED,
    SUSPECTED,
    REVIEWING,
    USER_EXIT,
    ERROR
}
