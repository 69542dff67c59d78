/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

public enum ZoomAuditTrailType {
    HEIGHT_640
}
