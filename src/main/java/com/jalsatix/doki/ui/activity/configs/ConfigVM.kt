/*
 * Runs a full gallery scan chosen by the user through ScanFilesJobService and turns the service's
 * broadcasts into view-model states. scanGallery registers a receiver on the application context,
 * then enqueues the work. The receiver posts progress on the start broadcast; on the finish
 * broadcast it unregisters itself and posts success. scanReceiver holds at most one live receiver,
 * so a second call drops the first one, and onCleared drops the last.
 */
package com.jalsatix.doki.ui.activity.configs

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.LifecycleObserver

import com.jalsatix.doki.helpers.Const
import com.jalsatix.doki.services.ScanFilesJobService
import com.jalsatix.doki.ui.vm.BaseAndroidViewModel
import com.jalsatix.doki.ui.vm.ViewModelState

class ConfigVM(application: Application) : BaseAndroidViewModel(application), LifecycleObserver {

    private var scanReceiver: BroadcastReceiver? = null

    /**
     * Starts a full gallery scan over the last period seconds (0 means all time). ProgressState
     * is posted when the service reports the scan started, SuccessWithoutResult when it reports the end.
     */
    fun scanGallery(period: Int) {
        // The application context outlives any screen, so the registration is undone by hand,
        // never by a lifecycle.
        val context = getApplication<Application>()
        // The receiver is registered before the work is enqueued, so the start broadcast cannot
        // arrive before anything listens.
        unregisterScanReceiver()
        // Registered without a handler, this receiver runs on the main thread. postValue still
        // works from there and queues the state to observers.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    ScanFilesJobService.SCAN_All ->
                        vmState.postValue(ViewModelState.ProgressState(true))
                    ScanFilesJobService.SCAN_FINISH -> {
                        // Each registration handles one scan.
                        unregisterScanReceiver()
                        vmState.postValue(ViewModelState.SuccessWithoutResult())
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(ScanFilesJobService.SCAN_All)
        intentFilter.addAction(ScanFilesJobService.SCAN_FINISH)
        context.registerReceiver(receiver, intentFilter)
        scanReceiver = receiver

        val intent = Intent(context, ScanFilesJobService::class.java)
        intent.action = ScanFilesJobService.SCAN_All
        intent.putExtra(Const.Extras.KEY_PERIOD, period)
        ScanFilesJobService.enqueueWork(context, intent)
    }

    /**
     * Does nothing when no receiver is held, so it can run before a new registration, on finish
     * and again in onCleared. Clearing the field stops a second unregister of the same receiver,
     * which would throw IllegalArgumentException.
     */
    private fun unregisterScanReceiver() {
        scanReceiver?.let { getApplication<Application>().unregisterReceiver(it) }
        scanReceiver = null
    }

    override fun onCleared() {
        unregisterScanReceiver()
        super.onCleared()
    }
}
