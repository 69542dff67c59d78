package com.gallaza.idenfysdk.core.networking;

/**
 * State of a loaded value: still loading, loaded, or failed.
 */
public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
