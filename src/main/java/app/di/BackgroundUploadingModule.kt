/*
 * Wires the background photo upload stack. A data source and a repository are built lazily, once
 * per module, from apiServiceProvider.core. Each createBackgroundUploadingInteractor call wraps
 * that same repository in a new interactor that uses the application context.
 * createBackgroundUploader passes the controller, the application and the same core object to
 * UploadHolder.obtain.
 */
package app.di

import android.app.Application
import app.repository.GallazaSessionRepository
import app.repository.UploadHolder
import app.upload.data.LocalPhotoDataSource
import app.storage.BackgroundUploadingDataSource
import app.upload.impl.PhotoUploadRepositoryImpl
import app.upload.photo.BackgroundUploadingInteractor
import app.obrelia.BackgroundUploadingRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import io.reactivex.disposables.CompositeDisposable

class BackgroundUploadingModule(
    private val application: Application,
    val apiServiceProvider: ApiServiceProvider = ApiServiceProvider.instance
) {
    private val backgroundUploadingDataSource: BackgroundUploadingDataSource by lazy {
        LocalPhotoDataSource(
            apiServiceProvider.core
        )
    }

    /**
     * Built on first access and then reused, so every interactor this module creates shares one
     * repository, and through it one data source.
     */
    private val backgroundUploadingRepository: BackgroundUploadingRepository by lazy {
        PhotoUploadRepositoryImpl(
            backgroundUploadingDataSource,
            apiServiceProvider.core
        )
    }

    fun createBackgroundUploadingInteractor(
        compositeDisposable: CompositeDisposable
    ): BackgroundUploadingInteractor {
        return BackgroundUploadingInteractor(
            backgroundUploadingRepository,
            application.applicationContext
        )
    }

    /**
     * Every read calls GallazaController.getInstance() again; nothing is cached in this module.
     */
    val gallazaController: GallazaController
        get() = GallazaController.getInstance()

    fun createBackgroundUploader(): GallazaSessionRepository {
        return UploadHolder.obtain(
            gallazaController,
            application,
            apiServiceProvider.core
        )
    }


}
