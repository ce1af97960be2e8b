/*
 * Sends a registration request through the intro API and reports its outcome as vmState values for
 * RegistrationActivity. ProgressState is posted first, then either SuccessRegistrationRequest or
 * an ErrorState carrying the text from handleRequestError.
 */
package com.jalsatix.doki.ui.activity.intro.registration

import android.app.Application
import androidx.lifecycle.LifecycleObserver
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.network.retrofit.DokiIntroApi
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState
import com.jalsatix.doki.ui.vm.handleRequestError

class RegistrationVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {

    /**
     * Built once per view model from the server URL read at construction, so a URL change made
     * later does not reach this client.
     */
    val authClient: DokiIntroApi =
        DokiDefaultClient.Factory.create(UserConfig.getServerUrl())


    fun register(fullName: String, phoneNumber: String, email: String, password: String) {
        this.vmState.postValue(ViewModelState.ProgressState(true))

        // The subscription is kept in compositeDisposable. postValue is used because, unlike
        // setValue, it may be called from any thread.
        this.compositeDisposable.add(
            makeAsync(authClient.register(fullName, phoneNumber, email, password))
                .subscribe(
                    {
                        this.vmState.postValue(ViewModelState.SuccessRegistrationRequest())
                    },
                    { error ->
                        this.vmState.postValue(ViewModelState.ErrorState(this.handleRequestError(error)))
                    }
                )
        )
    }
}
