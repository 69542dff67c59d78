package com.gallaza.gallazaSdk.core.ui.viewmodel

import sdk.internal.core.camera.CameraResult

import android.arch.lifecycle.Observer

import com.gallaza.idenfysdk.core.networking.Resource

/**
 * Lightweight observer that proxies resource changes to the view model's live data.
 */
internal class ResourceForwarder(
    private val model: CameraViewModel
) : Observer<Resource<CameraResult>> {

    override fun onChanged(resource: Resource<CameraResult>?) {
        // A null resource is forwarded unchanged, so observers of the camera result live data must
        // handle null.
        model.cameraResultLiveData().value = resource
    }
}
