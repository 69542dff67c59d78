package com.gallaza.gallazaSdk.core.ui.viewmodel

import android.arch.lifecycle.Observer

import app.model.InitialLoadingDataViewModel

import com.gallaza.idenfysdk.core.networking.Resource

/**
 * Observes session resource changes in the ViewModel.
 */
internal class CameraViewModelClosure14(private val viewModel: CameraViewModel) :
    Observer<Resource<InitialLoadingDataViewModel>> {

    /**
     * Updates the ViewModel's session resource with new values.
     */
    override fun onChanged(resource: Resource<InitialLoadingDataViewModel>?) {
        viewModel.sessionResource.setValue(resource)
    }
}
