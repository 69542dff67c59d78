package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

import app.network.ProcessUploadCompletion
import app.network.Resource2

/**
 * Observer for handling identification data updates.
 *
 * @property viewModel The ViewModel that holds the identification LiveData.
 */
internal class IdentificationProcessObserver(private val viewModel: CameraViewModel) :
    Observer<Resource2<ProcessUploadCompletion>> {

    /**
     * Called when the identification LiveData is updated.
     *
     * @param resource The latest identification resource.
     */
    override fun onChanged(resource: Resource2<ProcessUploadCompletion>?) {
        viewModel.identificationLiveData.value = resource
    }
}
