package com.gallaza.idenfysdk.core.extensions.rxextensions

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Resubscribes after a network failure, up to times more times, delaySeconds apart. An HTTP error
 * answer is retried too only when retryHttpErrors is set; any other error, and the last failure,
 * go on to the subscriber.
 */
fun <T> Observable<T>.retryWhenError(times: Int, delaySeconds: Long, retryHttpErrors: Boolean): Observable<T> {
    return retryWhen { errors ->
        errors.zipWith(Observable.range(1, times + 1), BiFunction<Throwable, Int, Pair<Throwable, Int>> { error, attempt -> Pair(error, attempt) })
            .flatMap { (error, attempt) ->
                val retriable = error is IOException || (retryHttpErrors && error is HttpException)
                if (retriable && attempt <= times) Observable.timer(delaySeconds, TimeUnit.SECONDS) else Observable.error<Long>(error)
            }
    }
}

@JvmName("retryWhenErrorOf")
fun <T> retryWhenError(source: Observable<T>, times: Int, delaySeconds: Long, retryHttpErrors: Boolean): Observable<T> =
    source.retryWhenError(times, delaySeconds, retryHttpErrors)
