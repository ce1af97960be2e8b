/*
 * Sends the SMS confirmation request and reports its progress and outcome through vmState: a
 * progress state first, then either success carrying the AuthResponse or an error message built by
 * handleRequestError.
 */
package com.jalsatix.doki.ui.activity.intro.confirm

import android.app.Application
import androidx.lifecycle.LifecycleObserver
import com.jalsatix.doki.entities.others.AuthResponse
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.network.retrofit.DokiIntroApi
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState
import com.jalsatix.doki.ui.vm.handleRequestError
import io.reactivex.functions.Consumer

class SendSmsVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {
    private val authClient: DokiIntroApi

    init
    {
        // The client is built once per view model with the server URL read at construction time.
        authClient=DokiDefaultClient.create(UserConfig.getServerUrl())
    }
    fun confirmUser(phoneNumber: String,
                  password: String,
                  code: String){
        // Posted before the request starts so observers can show progress right away.
        vmState.postValue(ViewModelState.ProgressState(true))
        // Keeping the subscription in compositeDisposable lets it be disposed together with the
        // view model's other requests.
        compositeDisposable.add(

            makeAsync(authClient.confirmUser(phoneNumber, password, code)
            )
                .subscribe(
                    Consumer<AuthResponse> {
                        vmState.postValue(ViewModelState.SuccessState(it))
                    },
                    Consumer<Throwable> {
                        vmState.postValue(ViewModelState.ErrorState(
                            handleRequestError(it)))
                    }
                )
        )
    }
}
