/*
 * Discards any Throwable reaching the upload subscriber, so upload failures go unreported.
 */
package app.upload.impl

import io.reactivex.functions.Consumer

internal object UploadErrorSink : Consumer<Throwable> {
    override fun accept(throwable: Throwable) = Unit
}
