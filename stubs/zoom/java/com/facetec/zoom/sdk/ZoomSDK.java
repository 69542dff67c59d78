/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ZoomSDK {

    public interface InitializeCallback {
        void onCompletion(boolean successful);
    }

    private static ZoomSDKStatus status = ZoomSDKStatus.NEVER_INITIALIZED;

    private ZoomSDK() {
    }

    /** Checks the licence key; the answer, always a refusal, comes on the main thread. */
    public static void initialize(Context context, String licenseKey, InitializeCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            status = ZoomSDKStatus.LICENSE_REFUSED;
            callback.onCompletion(false);
        });
    }

    public static ZoomSDKStatus getStatus(Context context) {
        return status;
    }

    public static void preload(Context context) {
    }

    public static void setAuditTrailType(ZoomAuditTrailType type) {
    }

    public static void setCustomization(ZoomCustomization customization) {
    }

    public static void setFacemapEncryptionKey(String publicKey) {
    }

    public static void setTimeBasedSessionImagesEnabled(boolean enabled) {
    }
}
