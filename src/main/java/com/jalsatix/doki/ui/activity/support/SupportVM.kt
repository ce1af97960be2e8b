/*
 * Sends a free-text support message to the server and reports the result through the inherited
 * vmState. It posts a progress state before the call, then a success without payload or an error
 * state built by handleRequestError. The client is created once from the server URL that
 * UserConfig returns when the view model is constructed.
 */
package com.jalsatix.doki.ui.activity.support

import android.app.Application

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiMainApi
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState
import com.jalsatix.doki.ui.vm.handleRequestError

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class SupportVM(application: Application)
    : BaseAndroidViewModel(application), LifecycleObserver{
    private val dokiClient : DokiMainApi = DokiMainClient.create(UserConfig.getServerUrl())

    fun sendMessage(message: String){
        vmState.postValue(ViewModelState.ProgressState(true))
        // Kept in compositeDisposable so the pending request is tracked with the view model's
        // other subscriptions.
        compositeDisposable.add(makeAsync(dokiClient
            .sendMessage(message))
            .subscribe(Action {
                vmState.postValue(ViewModelState.SuccessWithoutResult())
            }, Consumer {
                vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
            }))
    }
}
