package com.gallaza.gallazaSdk.core.ui.viewmodel

import io.reactivex.functions.Consumer

/** Consumer that passes errors to the view model's error handler. */
internal class AuthErrorConsumer(
    private val step: AuthStep
) : Consumer<Throwable> {

    /**
     * Errors are delegated, and this consumer never resets the request-in-progress flag.
     */
    override fun accept(throwable: Throwable) {
        val model = step.model
        model.errorHandler().handle(throwable)
    }
}
