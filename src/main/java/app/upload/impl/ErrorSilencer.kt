/*
 * Swallows any Throwable it receives, so a stream's error ends quietly.
 */
package app.upload.impl

import io.reactivex.functions.Consumer

internal object ErrorSilencer : Consumer<Throwable> {
    override fun accept(error: Throwable) = Unit
}
