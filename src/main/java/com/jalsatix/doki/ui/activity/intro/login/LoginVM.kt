/*
 * Runs the login requests (phone and password, demo, Google, Facebook and VK) and reports
 * progress, success and failure to observers through vmState. Each method wraps a DokiIntroApi
 * call in makeAsync, subscribes, and adds the subscription to compositeDisposable. authClient is
 * built from the server URL held in UserConfig, so updateClient must run after that URL changes.
 */
package com.jalsatix.doki.ui.activity.intro.login

import android.app.Application

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.network.retrofit.DokiIntroApi
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState
import com.jalsatix.doki.ui.vm.handleRequestError

class LoginVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {

    /**
     * Built once when the view model is created, so requests keep using the URL read then until
     * updateClient replaces this client.
     */
    var authClient: DokiIntroApi = DokiDefaultClient.create(UserConfig.getServerUrl())

    fun authByPhone(phoneNumber: String, password: String) {
        // postValue allows posting from any thread, and ProgressState(true) is set before the
        // request is subscribed.
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.authByPhone(phoneNumber, password))
                    .subscribe({
                        // Phone login success carries no response data, unlike the demo and social
                        // variants.
                        vmState.postValue(ViewModelState.SuccessAuth()
                    )}, {
                // The throwable goes through handleRequestError before being posted, so observers
                // receive its result rather than the raw exception.
                vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
            })
        )
    }

    fun authDemo() {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.authDemo())
                .subscribe ({
                    vmState.postValue(ViewModelState.SuccessAuthDemo(it))
                }, {
                    vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
                })
        )
    }

    fun authByGoogle(googleToken: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.authByGoogle(googleToken))
                .subscribe ({
                    // Google, Facebook and VK all post SuccessAuthBySocial, so observers cannot
                    // tell the providers apart by state type alone.
                    vmState.postValue(ViewModelState.SuccessAuthBySocial(it))
                }, {
                    vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
                })
        )
    }

    fun updateClient() {
        // Swaps only the reference, so subscriptions already running finish on the previous
        // client.
        authClient = DokiDefaultClient.create(UserConfig.getServerUrl())
    }

    fun authByFacebook(token: String) {
        vmState.postValue(ViewModelState.ProgressState(true))
        compositeDisposable.add(
            makeAsync(authClient.authByFb(token))
                .subscribe ({
                    vmState.postValue(ViewModelState.SuccessAuthBySocial(it))
                }, {
                    vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
                })
        )
    }

    /**
     * Unlike the other logins, this one posts no ProgressState before the request starts.
     */
    fun authByVK(token: String) {
        compositeDisposable.add(
            makeAsync(authClient.authByVK(token))
                    .subscribe ({
                        vmState.postValue(ViewModelState.SuccessAuthBySocial(it))
                    }, {
                        vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
                    })
        )
    }


}
