/*
 * Runs account operations against the server for the profile screens and reports each outcome
 * through vmState. Every call follows one path: post a ProgressState (getUserLinks excepted), wrap
 * the request with makeAsync, subscribe, and keep the subscription in compositeDisposable.
 * Failures from all of them go through handleThrowable, which maps them to BanState or ErrorState.
 * Bind and unbind calls post no success state of their own; they toast and then call getUserLinks,
 * whose SuccessState carries the refreshed links.
 */
package com.jalsatix.doki.ui.activity.profile

import android.app.Application
import androidx.lifecycle.LifecycleObserver
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.network.retrofit.DokiMainApi
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.LoginError
import com.jalsatix.doki.ui.vm.getContext
import com.jalsatix.doki.ui.vm.handleError
import com.jalsatix.doki.ui.vm.ViewModelState

class AuthActivityVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {
    /**
     * Built once when the view model is created, from the server URL stored at that moment; a
     * later change to that URL does not reach this client unless authClient is reassigned.
     */
    var authClient: DokiMainApi = DokiMainClient.create(UserConfig.getServerUrl())

    fun changePass(oldPass: String, newPass: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        val disposable = makeAsync(authClient.changePassword(oldPass, newPass)).subscribe({
            vmState.postValue(ViewModelState.SuccessChangePass())
        }, { handleThrowable(it) })
        compositeDisposable.add(disposable)

    }

    /**
     * A LoginError becomes a BanState with its string resource; any other error becomes an
     * ErrorState using the server's message when hasMessage() is true, else the error's fallback
     * resource.
     */
    fun handleThrowable(throwable: Throwable) {
        val err = handleError(throwable)
        if (err is LoginError) {
            vmState.postValue(ViewModelState.BanState(getContext().getString(err.errorRes)))
        } else {
            val errorString = if (err.hasMessage()) {
                err.errorMessage!!
            } else getContext().getString(err.errorRes)
            vmState.postValue(ViewModelState.ErrorState(errorString))
        }
    }

    /**
     * Posts no progress state itself; after a bind or unbind it follows that call's ProgressState
     * with the links result or an error.
     */
    fun getUserLinks() {
        compositeDisposable.add(makeAsync(authClient.getUserLinks()).subscribe({
            vmState.postValue(ViewModelState.SuccessState(it))
        }, { handleThrowable(it) }))
    }

    /**
     * On success the toast is shown from the subscriber, and the follow-up getUserLinks request
     * supplies the state the observer sees.
     */
    fun bindVk(token: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.bindVk(token)).subscribe({
                getContext().toast(getContext().getString(R.string.social_account_bind_success))
                getUserLinks()
            }, { handleThrowable(it) })
        )
    }

    fun unbindVk() {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.unbindVk()).subscribe({
                getContext().toast(getContext().getString(R.string.social_account_unbind_success))
                getUserLinks()
            }, { handleThrowable(it) })
        )
    }

    fun bindFb(token: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(makeAsync(authClient.bindFb(token)).subscribe({
            getContext().toast(getContext().getString(R.string.social_account_bind_success))
            getUserLinks()
        },
            { handleThrowable(it) })
        )
    }

    fun unbindFb() {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(makeAsync(authClient.unbindFb()).subscribe({
            getContext().toast(getContext().getString(R.string.social_account_unbind_success))
            getUserLinks()
        }, { handleThrowable(it) })
        )
    }

    /**
     * Success carries no data; changePhone is the call that sends a code together with the number.
     */
    fun verifyPhone(phoneNumber: String) {
        vmState.postValue(ViewModelState.ProgressState(true))

        compositeDisposable.add(makeAsync(authClient.verifyPhone(phoneNumber)).subscribe({
            vmState.postValue(ViewModelState.SuccessWithoutResult())
        }, { handleThrowable(it) }))
    }

    fun changePhone(phoneNumber: String, code: String) {
        vmState.postValue(ViewModelState.ProgressState(true))

        compositeDisposable.add(makeAsync(authClient.changePhone(phoneNumber, code)).subscribe({
            // Unlike verifyPhone's SuccessWithoutResult, this state carries the new number for the
            // observer.
            vmState.postValue(ViewModelState.SuccessState(phoneNumber))
        }, { handleThrowable(it) }))
    }
}
