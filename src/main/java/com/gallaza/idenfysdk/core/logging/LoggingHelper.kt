/*
 * Thin wrappers over Log.d, all under one fixed tag. logInfo and logDocScanning join their two
 * strings as "a: b", FrgamentsInfo logs its text as is, and the three lifecycle methods put the
 * event name before the screen name.
 */
package com.gallaza.idenfysdk.core.logging

import android.util.Log

/**
 * The SDK's debug log: screen lifecycle events and flow events, under one tag.
 */
object LoggingHelper {
    private const val TAG = "GallazaSdk"

    @JvmStatic
    fun logInfo(event: String, info: String) {
        Log.d(TAG, "$event: $info")
    }

    @JvmStatic
    fun logDocScanning(tag: String, info: String) {
        Log.d(TAG, "$tag: $info")
    }

    @JvmStatic
    fun FrgamentsInfo(event: String) {
        Log.d(TAG, event)
    }

    @JvmStatic
    fun onStart(screen: String) {
        Log.d(TAG, "onStart $screen")
    }

    @JvmStatic
    fun onStop(screen: String) {
        Log.d(TAG, "onStop $screen")
    }

    @JvmStatic
    fun onDestroyView(screen: String) {
        Log.d(TAG, "onDestroyView $screen")
    }
}
