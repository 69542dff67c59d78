/*
 * Tells the API that this session runs through the mobile SDK, sending the settings token with a
 * fixed device type string. The call runs on the io scheduler and delivers on the main thread,
 * where success is ignored and errors go to the repository's handler. The subscription joins the
 * shared disposable, so clearing that disposable cancels the request.
 */
package app.init.usecases

import app.network.ApiService
import app.repository.GallazaSessionRepository
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.requestBodies.SetDeviceTypeForAPI
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SetDeviceTypeUseCase(
    val repository: GallazaSessionRepository,
    private val apiService: ApiService,
    private val gallazaSettings: GallazaSettings,
    private val disposable: CompositeDisposable) {

    private val deviceType: String = "MOBILE_SDK"

    fun submitDeviceType() {
            disposable.add(
                apiService.setPlatform(SetDeviceTypeForAPI(gallazaSettings.token, deviceType)).subscribeOn(
                    Schedulers.io()
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SetDeviceTypeConsumer,
                        Consumer { e -> repository.handleError(e) })
            )

    }
}
