/*
 * Stand-in for the liveness vendor SDK, which no registry serves: only the members the SDK calls.
 * Its licence check always refuses (as its licence server would for the placeholder key), so the
 * liveness check never runs here; see ZoomSDK.
 */
package com.facetec.zoom.sdk;

public class ZoomCustomization {
    public boolean showUserLockedScreen;
    public boolean showPreEnrollmentScreen;
    public boolean showRetryScreen;
    public int mainForegroundColor;
    public int brandingLogo;
    public double zoomInterfaceEntryTransitionTime;
    public ZoomFrameCustomization frameCustomization = new ZoomFrameCustomization();
    public ZoomFeedbackCustomization feedbackCustomization = new ZoomFeedbackCustomization();

    public void setFrameCustomization(ZoomFrameCustomization frameCustomization) {
        this.frameCustomization = frameCustomization;
    }

    public void setFeedbackCustomization(ZoomFeedbackCustomization feedbackCustomization) {
        this.feedbackCustomization = feedbackCustomization;
    }

    public void setExitAnimationSuccessCustom(ZoomExitAnimationStyle style) {
    }

    public void setExitAnimationUnsuccessCustom(ZoomExitAnimationStyle style) {
    }
}
