/*
 * Runs one focus cycle per tap. The touchEnabled flag is cleared on tap. It is set again at once
 * if the camera returns no parameters. Otherwise, the fragment's auto focus runnable is posted
 * 3000 ms later on its UI handler, whether or not the mode had to be switched.
 */
package app.document.camera;

import android.view.View;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.camera.CameraParameters;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;

import org.jetbrains.annotations.Nullable;

/**
 * On tap, switches a camera that is not in auto focus mode to auto focus and schedules the
 * fragment's auto focus runnable, which goes back to continuous focus and re-enables taps.
 */
class TapToFocusClickListener implements View.OnClickListener {

    final DocumentCameraFragment fragment;

    TapToFocusClickListener(DocumentCameraFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped while a cycle is pending or before the camera exists.
        if(!fragment.touchEnabled.get() || fragment.camera == null){
            return;
        }

        // The flag is cleared before the asynchronous parameter read, so a second tap during it is
        // ignored.
        fragment.touchEnabled.set(false);
        fragment.camera.getCurrentParameters().whenDone(new WhenDoneListener<CameraParameters>() {
            @Override
            public void whenDone(@Nullable CameraParameters parameters) {
                // Without parameters there is nothing to compare, so taps are allowed again at
                // once.
                if(parameters == null){
                    fragment.touchEnabled.set(true);
                    return;
                }
                // The camera field is read again because it may have been cleared while the
                // parameters were loading.
                Fotoapparat cam = fragment.camera;
                if(cam != null && !parameters.getFocusMode().equals(FocusMode.Auto.INSTANCE)) {
                    cam.updateConfiguration(
                            UpdateConfiguration.builder()
                                    .focusMode(SelectorsKt.firstAvailable(FocusModeSelectorsKt.autoFocus()))
                                    .build()
                    );
                    if((fragment.uiHandler != null) && (fragment.autoFocusRunnable != null)){
                        fragment.uiHandler.postDelayed(fragment.autoFocusRunnable, 3000);
                    }
                }
                // If the camera was already in auto focus, nothing is reconfigured, but the
                // runnable is still scheduled so the cycle ends the same way.
                if(parameters.getFocusMode().equals(FocusMode.Auto.INSTANCE) && (fragment.uiHandler != null) && (fragment.autoFocusRunnable != null)){
                    fragment.uiHandler.postDelayed(fragment.autoFocusRunnable, 3000);
                }
            }
        });


    }
}
