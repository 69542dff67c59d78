/*
 * Acts on a Boolean gate by fetching a presigned upload URL and passing it to
 * UploadManager.uploadFile, together with the stored parts, file, file name and the request's
 * step. isUpload chooses the endpoint: getUploadUrl when true, getStreamUploadUrl when false. The
 * same flag is also passed on to uploadFile. Both paths are wrapped in retryWhenError, run on the
 * io scheduler and deliver on the main thread. Failures go to handleError. All subscriptions share
 * the caller's CompositeDisposable, so clearing it cancels them.
 */
package app.upload

import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.S3RequestData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

internal class UploadStepObserver(
    private val uploadManager: UploadManager,
    private val isUpload: Boolean,
    private val s3RequestData: S3RequestData,
    private val disposable: CompositeDisposable,
    private val parts: List<*>,
    private val file: File,
    private val fileName: String
) : Consumer<Boolean> {
    override fun accept(canUpload: Boolean) {
        // A false value returns without making any request or adding to the disposable.
        if (!canUpload) {
            return
        }

        if (isUpload) {
            // The subscription is added to the CompositeDisposable, so clearing it stops the
            // request. Errors, after retries, go to handleError.
            disposable.add(retryWhenError(uploadManager.apiService.getUploadUrl(s3RequestData), 5, 1L, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ presignedUrlModel ->
                    uploadManager.uploadFile(
                        disposable,
                        presignedUrlModel,
                        parts,
                        file,
                        fileName,
                        s3RequestData.step,
                        isUpload
                    )
                }, { error -> uploadManager.handleError(error) }
                ))
        } else {
            // The stream path differs only in its endpoint and in the last retryWhenError
            // argument, which is true here and false for the upload path.
            disposable.add(retryWhenError(uploadManager.apiService.getStreamUploadUrl(s3RequestData), 5, 1L, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ presignedUrlModel ->
                    uploadManager.uploadFile(
                        disposable,
                        presignedUrlModel,
                        parts,
                        file,
                        fileName,
                        s3RequestData.step,
                        isUpload
                    )
                }, { error -> uploadManager.handleError(error) }
                ))
        }
    }
}
