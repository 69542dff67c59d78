package app.di

import android.app.Application
import app.repository.GallazaSessionRepository
import app.repository.UploadHolder
import app.upload.data.LocalPhotoDataSource
import app.upload.datasource.BackgroundUploadingDataSource
import app.upload.impl.PhotoUploadRepositoryImpl
import app.upload.interactor.BackgroundUploadingInteractor
import app.upload.repository.BackgroundUploadingRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import io.reactivex.disposables.CompositeDisposable

/**
 * Builds the upload pipeline. The data source and repository are lazy and created once per module
 * instance, so interactors from one module share the same repository.
 */
class BackgroundUploadingModule(
    private val application: Application,
    val apiServiceProvider: ApiServiceProvider = ApiServiceProvider
) {
    private val backgroundUploadingDataSource: BackgroundUploadingDataSource by lazy {
        LocalPhotoDataSource(
            apiServiceProvider.apiService
        )
    }

    private val backgroundUploadingRepository: BackgroundUploadingRepository by lazy {
        PhotoUploadRepositoryImpl(
            backgroundUploadingDataSource,
            apiServiceProvider.apiService
        )
    }

    /**
     * The compositeDisposable argument is not used here.
     */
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
        get() {
            val controller = GallazaController.getInstance()
            return controller
        }

    /**
     * Each call asks the factory for a new repository built with the current controller.
     */
    fun createBackgroundUploader(): GallazaSessionRepository {
        return UploadHolder.factory.create(
            gallazaController,
            application,
            apiServiceProvider.apiService
        )
    }


}
