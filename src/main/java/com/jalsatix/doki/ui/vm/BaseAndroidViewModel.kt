package com.jalsatix.doki.ui.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

open class BaseAndroidViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    var progressState: MutableLiveData<Boolean> = MutableLiveData()
    var vmState: SingleLiveEvent<ViewModelState> = SingleLiveEvent()
    protected var dp: Disposable? = null

    protected val compositeDisposable = CompositeDisposable()

    /**
     * clear() disposes the current subscriptions but keeps the container usable after a restart.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun clearDisposables() {
        compositeDisposable.clear()
    }

    /**
     * The view model outlives an activity recreated on rotation, so the container is only cleared
     * and stays usable for the new activity. dp is handled separately because it is not in the
     * container.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun disposeDisposables() {
        compositeDisposable.clear()
        if (dp != null) dp!!.dispose()
    }

    /**
     * The work runs on the IO scheduler and results arrive on the main thread, so observers can
     * touch views.
     */
    fun <T> makeAsync(func: Observable<T>): Observable<T> {
        return func.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun makeAsync(func: Completable): Completable {
        return func.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
