/*
 * Turns any trigger value into the liveness verification call for the held check. It uses the
 * shared service locator, retries through retryWhenError, subscribes on the IO scheduler and
 * delivers on the main thread.
 */
package app.repository

import app.network.CoreServiceLocator
import com.gallaza.idenfyliveness.LivenessCheck
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

internal class LivenessVerificationFunction(private val livenessCheck: LivenessCheck): Function<Boolean, ObservableSource<out ResponseBody>> {
    override fun apply(trigger: Boolean): Observable<ResponseBody> {
        return CoreServiceLocator.instance.livenessApi.verifyLiveness(livenessCheck).retryWhenError(5, 1L, false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
