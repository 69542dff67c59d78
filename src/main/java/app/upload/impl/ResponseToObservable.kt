/*
 * Wraps the presigned upload info in a one-item Observable, so that flatMap re-emits the same
 * value unchanged.
 */
package app.upload.impl

import app.api.model.PresignedUploadInfo
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object ResponseToObservable : Function<PresignedUploadInfo, ObservableSource<out PresignedUploadInfo>> {
    override fun apply(response: PresignedUploadInfo): Observable<PresignedUploadInfo> = Observable.just(response)
}
