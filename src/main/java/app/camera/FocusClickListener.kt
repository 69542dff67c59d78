/*
 * Handles a tap by switching the camera to auto focus and scheduling the fragment's
 * focusResetRunnable for 3000 ms later. Taps are gated by focusResetPending: the listener acts
 * only when the flag is true, and clears it at once. The flag stays false until something sets it
 * again, as ContinuousFocusRunnable does once it runs. The camera parameters are read
 * asynchronously, so every change happens inside the whenDone callback, with the fragment's camera
 * checked for null again there.
 */
package app.camera

import android.view.View
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.firstAvailable

internal class FocusClickListener(private val fragment: CameraFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.focusResetPending.get()) {
            if (fragment.fotoapparat != null) {
                // Cleared before the asynchronous read, so further taps arriving before the
                // callback runs do nothing.
                fragment.focusResetPending.set(false)
                fragment.fotoapparat!!.getCurrentParameters()
                    .whenDone(object : WhenDoneListener<CameraParameters> {
                        override fun whenDone(parameters: CameraParameters?) {
                            if (parameters != null && !FocusMode.Auto.equals(parameters.focusMode)) {
                                if (fragment.fotoapparat != null) {
                                    fragment.fotoapparat!!.updateConfiguration(
                                        UpdateConfiguration.builder()
                                            .focusMode(
                                                firstAvailable(
                                                    autoFocus()
                                                )
                                            )
                                            .build()
                                    )

                                    // The reset runs 3000 ms after the switch to auto focus, and
                                    // it needs both the handler and the runnable to be set.
                                    if (fragment.focusHandler != null && fragment.focusResetRunnable != null) {
                                        fragment.focusHandler!!.postDelayed(
                                            fragment.focusResetRunnable!!,
                                            3000L
                                        )
                                    }
                                }
                            }
                            // When the camera is already in auto focus, the configuration is left
                            // alone but the reset is still scheduled. With null parameters nothing
                            // is scheduled, and focusResetPending stays false.
                            if (parameters != null && FocusMode.Auto.equals(parameters.focusMode) && fragment.focusHandler != null && fragment.focusResetRunnable != null) {
                                fragment.focusHandler!!.postDelayed(
                                    fragment.focusResetRunnable!!,
                                    3000L
                                )
                            }
                        }
                    })
            }
        }
    }
}
