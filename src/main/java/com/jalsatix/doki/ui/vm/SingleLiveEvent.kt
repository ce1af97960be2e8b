/*
 * Delivers each value to one observer once. setValue raises a pending flag, and every observer is
 * wrapped so that only the wrapper that clears the flag passes the value on. A value set while no
 * observer is active stays pending until the first observer is notified.
 */
package com.jalsatix.doki.ui.vm

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that delivers each new value once: an observer that subscribes later, e.g. after a
 * configuration change, does not get it again. Only one observer is notified of a change.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Sends a null value, for events that carry no data.
     */
    @MainThread
    fun call() {
        value = null
    }
}
