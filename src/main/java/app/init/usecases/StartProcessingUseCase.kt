/*
 * Asks the API to start identification for the session's auth token and publishes the outcome
 * through processLiveData. The request goes through retryWhenError with arguments 5, 1 and false.
 * It runs on the io scheduler and delivers on the main thread.
 */
package app.init.usecases

import android.arch.lifecycle.MutableLiveData
import app.network.ApiService
import app.network.ProcessUploadCompletion
import app.network.Resource2
import app.repository.GallazaSessionRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaUserFlowController
import com.gallaza.idenfysdk.core.extensions.livedataextensions.default_
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class StartProcessingUseCase(
        val repository: GallazaSessionRepository,
        private val apiService: ApiService,
        private val disposable: CompositeDisposable
       ) {

    /**
     * Starts as loading with no data and turns to success only after a response. Errors go to the
     * repository and leave this value at loading.
     */
    val processLiveData = MutableLiveData<Resource2<ProcessUploadCompletion>>().default_(Resource2.loading(null))

        fun startProcessing(){
            // The subscription is tied to the shared disposable, so disposing that disposable
            // cancels the request and any pending retries.
            disposable.add(apiService.startIdentification(repository.getAuthTokenRequest()).retryWhenError(5, 1, false).subscribeOn(
                    Schedulers.io()
            )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<ResponseBody> {
                        // The flow controller is notified first; after that, observers of
                        // processLiveData see the completion.
                        GallazaUserFlowController.onProcessingStarted(startedSuccessfully = true)
                        processLiveData.value = Resource2.success(ProcessUploadCompletion(true))
                    },
                    Consumer { e ->
                        repository.handleError(e)
                    }))
        }

}
