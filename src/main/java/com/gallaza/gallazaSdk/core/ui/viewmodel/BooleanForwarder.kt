package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

/** Observer that forwards boolean values to the view model's live data. */
internal class BooleanForwarder(
    private val model: CameraViewModel
) : Observer<Boolean> {

    override fun onChanged(value: Boolean?) {
        // A null Boolean is forwarded as is, so observers cannot assume a non-null flag.
        model.flagLiveData().value = value
    }
}
