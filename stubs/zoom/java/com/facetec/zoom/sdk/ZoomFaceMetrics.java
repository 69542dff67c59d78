/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

import android.graphics.Bitmap;

import java.util.List;

public class ZoomFaceMetrics {
    private byte[] zoomFacemap;
    private List<Bitmap> auditTrail;

    public byte[] getZoomFacemap() {
        return zoomFacemap;
    }

    public List<Bitmap> getAuditTrail() {
        return auditTrail;
    }
}
