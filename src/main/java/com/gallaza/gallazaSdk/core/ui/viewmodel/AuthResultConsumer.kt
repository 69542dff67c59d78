/*
 * Receives an authentication result, publishes it to the view model as data, finishes processing
 * when its status says so, then clears the request flag.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import sdk.internal.core.state.DataState

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

import io.reactivex.functions.Consumer

import kotlin.text.equals

/** Consumer that publishes the authentication result and handles it once processing is finished. */
internal class AuthResultConsumer(
    private val step: AuthStep
) : Consumer<AuthenticationResultResponseInternal> {

    override fun accept(result: AuthenticationResultResponseInternal?) {
        val model = step.model
        model.authenticationResultLiveData().value = DataState.withData(result)
        // Case-insensitive; a null result or null status compares unequal, so nothing is handled
        // or cleared.
        if (result?.processingStatus.equals("FINISHED", true)) {
            model.handleFinishedAuthentication(result)
            model.collectedItems().clear()
        }
        model.setRequestInProgress(false)
    }
}
