/*
 * Sends an expense report to the server and publishes the outcome through the inherited vmState.
 * It first posts a progress state, then posts either a success with no payload or an error state
 * holding the text from handleRequestError. The API client is built once per view model from the
 * server URL that UserConfig returns at construction time.
 */
package com.jalsatix.doki.ui.activity.reports

import android.app.Application

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.entities.others.ExpenseReportData
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiMainApi
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState
import com.jalsatix.doki.ui.vm.handleRequestError

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class ReportVM(application: Application)
    : BaseAndroidViewModel(application), LifecycleObserver{
    var authClient : DokiMainApi = DokiMainClient.create(UserConfig.getServerUrl())

    fun sendExpanseReport(report : ExpenseReportData){
        vmState.postValue(ViewModelState.ProgressState(true))
        // The subscription is added to compositeDisposable so this request is tracked with the
        // view model's other work.
        compositeDisposable.add(makeAsync(authClient.sendExpanseReport(report))
            .subscribe(Action {
                vmState.postValue(ViewModelState.SuccessWithoutResult())
            }, Consumer {
                vmState.postValue(ViewModelState.ErrorState(handleRequestError(it)))
            }))
    }

}
