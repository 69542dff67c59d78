package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

import app.model.InitialLoadingDataViewModel

import app.network.Resource2

/**
 * Observes session resource changes in the ViewModel.
 */
internal class SessionResourceObserver(private val viewModel: CameraViewModel) :
    Observer<Resource2<InitialLoadingDataViewModel>> {

    /**
     * Updates the ViewModel's session resource with new values.
     */
    override fun onChanged(resource: Resource2<InitialLoadingDataViewModel>?) {
        viewModel.sessionResource.setValue(resource)
    }
}
