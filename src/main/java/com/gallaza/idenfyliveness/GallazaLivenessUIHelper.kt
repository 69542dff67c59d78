package com.gallaza.idenfyliveness

import com.facetec.zoom.sdk.ZoomCustomization

/**
 * Applies the liveness UI settings to the vendor SDK's customization. A colour of 0 keeps what the
 * customization already has.
 */
class GallazaLivenessUIHelper(private val settings: GallazaLivenessUISettings) {

    fun setupCustomLiveness(customization: ZoomCustomization) {
        if (settings.livenessMainForegroundColor != 0) {
            customization.mainForegroundColor = settings.livenessMainForegroundColor
        }
        if (settings.livenessFeedbackBackgroundColor != 0) {
            customization.feedbackCustomization.backgroundColor = settings.livenessFeedbackBackgroundColor
        }
        if (settings.livenessFrameBackgroundColor != 0) {
            customization.frameCustomization.backgroundColor = settings.livenessFrameBackgroundColor
        }
    }
}
