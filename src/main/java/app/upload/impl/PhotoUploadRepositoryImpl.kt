/*
 * Uploads a stored file for a key in two chained requests. It first asks the API for presigned
 * upload info, sending the token and the uppercased key. It then posts the file, together with the
 * returned form fields, as a multipart body to the presigned URL. Photo and file storage calls
 * pass straight through to the data source. Both subscriptions join the caller's
 * CompositeDisposable, so disposing it cancels whichever stage is running, and errors in either
 * stage are swallowed rather than reported.
 */
package app.upload.impl

import app.api.model.PhotoPost
import app.api.model.PresignedUploadInfo
import app.network.ApiService
import app.storage.BackgroundUploadingDataSource
import app.obrelia.BackgroundUploadingRepository
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

class PhotoUploadRepositoryImpl(
    private val dataSource: BackgroundUploadingDataSource,
    private val apiService: ApiService
) : BackgroundUploadingRepository {

    override fun uploadDocument(disposable: CompositeDisposable, token: String, key: String) {
        val file = dataSource.getFile(key)
        // If no file was saved under the key, the presigned request still runs, but its result is
        // dropped and nothing is uploaded.
        disposable.add(
            apiService.getVideoZipUrl(PhotoPost(token, key.toUpperCase())).retryWhenError(5, 1L, false).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).flatMap(ResponseToObservable).subscribe(
                    { presignedUrlModel -> file?.run { uploadFile(disposable, presignedUrlModel, file, key) } },
                    ErrorSilencer,
                    NoOpAction
                )
        )

    }

    override fun getPhotos(key: String): List<ByteArray> = dataSource.getPhotos(key)

    override fun saveFile(key: String, photos: File) = dataSource.saveFile(key, photos)

    override fun addPhoto(photo: ByteArray, step: String) = dataSource.addPhoto(photo, step)

    private fun uploadFile(
        disposable: CompositeDisposable,
        presignedUrlModel: PresignedUploadInfo,
        file: File,
        key: String
    ) {
        // The parts keep insertion order: Content-Type comes first, then the presigned fields, and
        // the file is put last.
        val requestPartMap: LinkedHashMap<String, RequestBody>? = buildRequestParts(presignedUrlModel)
        val fileBody = RequestBody.create(MediaType.parse("text/plain"), file)
        requestPartMap?.put("file", fileBody)
        requestPartMap?.run { streamUpload(disposable, presignedUrlModel, this, key) }
    }

    fun streamUpload(
        disposable: CompositeDisposable,
        presignedUrlModel: PresignedUploadInfo,
        requestPartMap: LinkedHashMap<String, RequestBody>,
        key: String
    ) {
        // ResponseStatusChecker runs before the retry, so non-success HTTP statuses become errors
        // that retryWhenError can act on.
        disposable.add(
            apiService.uploadPartsWithClose(requestPartMap, presignedUrlModel.url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(ResponseStatusChecker)
                .retryWhenError(5, 1L, true)
                .subscribe(NoOpResponseConsumer, UploadErrorSink)
        )
    }

    private fun buildRequestParts(presignedUrlModel: PresignedUploadInfo?): LinkedHashMap<String, RequestBody>? {
        // A null model yields no parts, which makes uploadFile skip the upload.
        presignedUrlModel ?: return null

        return LinkedHashMap<String, RequestBody>().apply {
            put("Content-Type", RequestBody.create(MediaType.parse("text/plain"), "application/zip"))
            presignedUrlModel.fields.entries.map { data -> put(data.key, RequestBody.create(MediaType.parse(
                    "text/plain"), data.value))
            }
        }
    }

}
