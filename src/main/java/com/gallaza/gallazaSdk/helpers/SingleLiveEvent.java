/*
 * Wraps every observer so that a value set through setValue is delivered once. A single shared
 * flag controls this: setValue raises it and the first wrapped observer to run clears it.
 */
package com.gallaza.gallazaSdk.helpers;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * Observers are only notified after an explicit call to setValue(), and each value is
 * delivered once.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    /**
     * Shared by all observers, so when two are registered only the first to run receives each
     * value; the other finds the flag already cleared.
     */
    private final AtomicBoolean pendingDelivery = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(LifecycleOwner lifecycleOwner, final Observer<T> observer) {

        hasActiveObservers();

        // Observe the internal MutableLiveData
        super.observe(lifecycleOwner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // compareAndSet reads and clears the flag in one step. A later redelivery of the
                // same value, such as to an observer that becomes active again, finds it false and
                // is dropped.
                if (pendingDelivery.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    @MainThread
    public void setValue(@Nullable T t) {
        // The flag is raised before super.setValue dispatches, so the wrapped observers see it set
        // during that dispatch.
        pendingDelivery.set(true);
        super.setValue(t);
    }

}
