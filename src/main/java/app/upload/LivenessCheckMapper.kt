/*
 * Maps an incoming Boolean to a liveness verification request for the held LivenessCheck, ignoring
 * the Boolean's value. The request is wrapped in retryWhenError with arguments 5, 1L and false. It
 * is subscribed on the io scheduler and delivers its result on the Android main thread.
 */
package app.upload

import app.network.CoreServiceLocator
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

internal class LivenessCheckMapper(private val livenessCheck: LivenessCheck) :
    Function<Boolean, ObservableSource<out ResponseBody>> {
    override fun apply(response: Boolean): Observable<ResponseBody> {
        return retryWhenError(
            CoreServiceLocator.instance.livenessApi
                .verifyLiveness(livenessCheck), 5, 1L, false
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
