package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

/**
 * Observer that updates the app background state in CameraViewModel.
 */
internal class AppBackgroundObserver(private val viewModel: CameraViewModel) : Observer<Boolean> {
    /**
     * Called when the app background state changes.
     * Updates the CameraViewModel's appBackgroundLive with the new value.
     * @param value New background state.
     */
    override fun onChanged(value: Boolean?) {
        viewModel.appBackgroundLive!!.value = value
    }
}
