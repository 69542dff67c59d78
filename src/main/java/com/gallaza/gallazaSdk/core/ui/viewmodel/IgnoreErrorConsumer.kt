/*
 * Error consumer that accepts any throwable, including null, and discards it.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {

    override fun accept(e: Throwable?) {
        // Errors are intentionally ignored.
    }
}
