package com.gallaza.gallazaSdk.core.ui.viewmodel

import app.network.Resource2

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Starts a polling operation for authentication results.
 *
 * @property viewModel The ViewModel that holds the authentication state.
 */
internal class AuthenticationPollingConsumer(private val viewModel: CameraViewModel) : Consumer<Boolean> {

    /**
     * Starts polling for authentication results when triggered.
     *
     * @param start The trigger that starts the polling process.
     */
    override fun accept(start: Boolean?) {
        if (start == true) {
            viewModel.identificationRequestSubject?.onNext(false)

            // Start a polling operation
            val pollAuthentication: Disposable = Observable.defer {
                // Observe the authentication result
                viewModel.startAuthenticationObservable()
            }.repeatWhen { objectObservable ->
                // Delay before repeating the call
                objectObservable.delay(viewModel.timeoutSeconds, TimeUnit.SECONDS)
            }.takeUntil { authenticationResultResponseInternal ->
                // Stop polling when the status is "FINISHED"
                authenticationResultResponseInternal.processingStatus.equals("FINISHED", ignoreCase = true)
            }.subscribeOn(Schedulers.io()) // Perform work on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Observe the result on the main thread
                .subscribe(
                    { result ->
                        viewModel.authResultLiveData.setValue(Resource2.success(result)) // Update LiveData with the result
                        if (result.processingStatus.equals("FINISHED", ignoreCase = true)) {
                            viewModel.retakeAuthResult = result // Store the finished result
                            viewModel.sessionDisposables!!.clear() // Clear existing disposables
                        }
                        viewModel.setSessionStartedFlag(false) // Mark authentication as not requested, so the next poll asks again
                    },
                    { error ->
                        viewModel.repository!!.handleError(error) // Handle errors from the result
                    }
                )

            // Add the polling disposable to session disposables
            viewModel.sessionDisposables!!.add(pollAuthentication)
        }
    }
}
