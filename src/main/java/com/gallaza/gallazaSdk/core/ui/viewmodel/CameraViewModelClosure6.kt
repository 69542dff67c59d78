package com.gallaza.gallazaSdk.core.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Checks on the IO dispatcher whether the provided country is supported, then saves it.
 */
internal class CameraViewModelClosure6(
    private val viewModel: CameraViewModel,
    private val countryCode: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val checkCountryDeferred = scope.async(Dispatchers.IO) {
            CameraViewModel.isCountrySupported(viewModel, countryCode)
        }
        checkCountryDeferred.await()
        CameraViewModel.saveCountry(viewModel, countryCode)
    }
}
