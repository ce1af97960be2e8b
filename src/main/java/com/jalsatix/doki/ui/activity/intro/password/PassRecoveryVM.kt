/*
 * Runs the network calls for password recovery and reports their outcome to the screen as states
 * on vmState. Each public method first posts ProgressState(true), then starts one request through
 * the client built at construction and adds its subscription to compositeDisposable. The request
 * either posts SuccessWithoutResult or posts an ErrorState whose text comes from
 * handleRequestError. No other state is kept, so calls can come in any order.
 */
package com.jalsatix.doki.ui.activity.intro.password

import android.app.Application

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.network.retrofit.DokiIntroApi
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.handleRequestError
import com.jalsatix.doki.ui.vm.ViewModelState

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class PassRecoveryVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {

    /**
     * Built once per instance from the server URL read at construction, so a URL changed later is
     * not seen by this instance.
     */
    private val dokiClient: DokiIntroApi = DokiDefaultClient.create(serverUrl = UserConfig.getServerUrl())

    /**
     * Requests a recovery code for the number. All three calls post the same SuccessWithoutResult, so
     * each observing screen decides what success leads to.
     */
    fun verifyUser(phoneNumber: String) {
        // postValue hands the value to the main thread. If the request ends before that hand-off
        // runs, an observer may get only the later state.
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(
                dokiClient.verifyUser(phoneNumber)
            ).subscribe(
                Action { vmState.postValue(ViewModelState.SuccessWithoutResult())},
                Consumer {
                    vmState.postValue(ViewModelState.ErrorState(this.handleRequestError(it)))
                }
            )
        )
    }

    /**
     * Same flow as the one-argument overload, but the code is sent along with the number.
     */
    fun verifyUser(phoneNumber: String, code: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(
                dokiClient.verifyUser(phoneNumber, code)
            ).subscribe(
                Action { vmState.postValue(ViewModelState.SuccessWithoutResult()) },
                Consumer {
                    vmState.postValue(ViewModelState.ErrorState(this.handleRequestError(it)))
                }
            )
        )
    }

    /**
     * Sends the number, the code and the new password together in one request.
     */
    fun restorePassword(phoneNumber: String, code: String, newPass: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(
                dokiClient.restorePassword(phoneNumber, code, newPass)
            ).subscribe(
                Action { vmState.postValue(ViewModelState.SuccessWithoutResult()) },
                Consumer {
                    vmState.postValue(ViewModelState.ErrorState(this.handleRequestError(it)))
                }
            )
        )
    }
}
