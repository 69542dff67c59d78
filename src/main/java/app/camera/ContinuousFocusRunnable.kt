/*
 * Switches the camera back to continuous focus, for use after a tap has put it in auto focus. When
 * run with a camera present, it reads the current parameters without blocking. If the focus mode
 * is neither continuous picture nor continuous video, it asks for the first of those two that the
 * device offers.
 */
package app.camera

import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable

internal class ContinuousFocusRunnable(private val fragment: CameraFragment) :
    Runnable {
    override fun run() {
        val fra = fragment.fotoapparat
        if (fra != null) {
            fra.getCurrentParameters()
                .whenAvailable { parameters ->
                    if (parameters != null && (!FocusMode.ContinuousFocusPicture
                            .equals(parameters.focusMode)
                                && !FocusMode.ContinuousFocusVideo.equals(parameters.focusMode)) &&
                        fragment.fotoapparat != null
                    ) {
                        fragment.fotoapparat!!.updateConfiguration(
                            UpdateConfiguration.builder()
                                .focusMode(
                                    firstAvailable(
                                        continuousFocusPicture(),
                                        continuousFocusVideo()
                                    )
                                )
                                .build()
                        )
                    }
                    // The flag is set whether or not the mode was changed, and even when
                    // parameters were null, so the next tap in FocusClickListener is accepted
                    // again.
                    fragment.focusResetPending.set(true)
                }
        }
    }
}
