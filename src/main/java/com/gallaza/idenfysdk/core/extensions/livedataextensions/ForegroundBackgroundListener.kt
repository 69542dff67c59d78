/*
 * Tracks whether the observed lifecycle is stopped, offering a plain flag for direct reads and
 * LiveData for observers; both change together on each start and stop event.
 */
package com.gallaza.idenfysdk.core.extensions.livedataextensions

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Follows the lifecycle it observes: in the background from stop until the next start.
 */
class ForegroundBackgroundListener : LifecycleObserver {
    /**
     * Holds no value until the first start or stop, so observers receive nothing before then,
     * while appIsInBackground already reads false.
     */
    private val backgroundLiveData = MutableLiveData<Boolean>()

    var appIsInBackground = false
        private set

    val appIsInBackgroundLiveData: LiveData<Boolean>
        get() = backgroundLiveData

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        appIsInBackground = false
        backgroundLiveData.value = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        appIsInBackground = true
        backgroundLiveData.value = true
    }
}
