/*
 * For a true value, it fetches a presigned URL for the S3 request data with retries. It then
 * passes that URL to uploadPresigned, with the file, name, list and the request's step. A false
 * value does nothing. The subscription is added to the given CompositeDisposable, which
 * uploadPresigned also receives, so disposing it stops the pending request.
 */
package app.repository

import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

internal class PhotoUploadConsumer(
    private val repository: GallazaSessionRepository,
    private val s3RequestData: S3RequestData,
    private val disposable: CompositeDisposable,
    private val list: List<String>,
    private val file: File,
    private val fileName: String
) : Consumer<Boolean> {
    override fun accept(isImage: Boolean) {
        if (isImage) {
            disposable.add(repository.getApiService().getPresignedUrl(s3RequestData).retryWhenError(5, 1L, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ presignedUrlModel ->
                    repository.uploadPresigned(
                        disposable,
                        presignedUrlModel,
                        list,
                        file,
                        fileName,
                        s3RequestData.step
                    )
                }, {
                    // A failure reaches handleError only after retryWhenError has given up.
                    repository.handleError(it)
                }))
        }
    }
}
