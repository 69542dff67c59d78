package com.gallaza.gallazaSdk.core.ui.viewmodel

import sdk.internal.core.state.DataState
import sdk.internal.core.state.ProcessResult

import android.arch.lifecycle.Observer

/** Observer that forwards results to the view model's live data. */
internal class ApiResultForwarder(
    private val model: CameraViewModel
) : Observer<DataState<ProcessResult>> {

    override fun onChanged(resource: DataState<ProcessResult>?) {
        // Setting value directly requires the main thread; null results pass through to observers
        // as is.
        model.processResultLiveData().value = resource
    }
}
