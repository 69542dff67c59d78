package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

/** Sets the starting value and returns the same LiveData. */
fun <T> MutableLiveData<T>.default(initialValue: T): MutableLiveData<T> = apply { value = initialValue }

fun <T> MutableLiveData<T>.default_(initialValue: T): MutableLiveData<T> = default(initialValue)

/** Hands the observer the next value only, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: Observer<T>) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T?) {
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}

@JvmName("observeOnceOf")
fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) = liveData.observeOnce(owner, observer)
