package com.gallaza.gallazaSdk.core.ui.viewmodel

import io.reactivex.functions.Consumer

/**
 * Consumer that ignores errors.
 */
internal object CameraViewModelClosure13 : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // No-op
    }
}
