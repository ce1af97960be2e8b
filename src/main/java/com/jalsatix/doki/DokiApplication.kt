/*
 * Sets up the process at launch. UserConfig and Paper storage are initialized first, then
 * AppMetrica and the Facebook SDK, and on Android 8.0 or later a notification channel is created.
 * The application also observes the process lifecycle through ProcessLifecycleOwner and mirrors
 * its start and stop events into two companion flags.
 */
package com.jalsatix.doki

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.yandex.MyAppMetrica

import io.paperdb.Paper

class DokiApplication : Application(), LifecycleObserver {
    companion object {
        /**
         * True between the process's ON_START and ON_STOP events. wasBackgrounded becomes true at
         * the first stop, and nothing here resets it.
         */
        var isForegrounded: Boolean = false
        var wasBackgrounded: Boolean = false
    }

    override fun onCreate() {
        super.onCreate()
        UserConfig.init(this)
        Paper.init(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        MyAppMetrica.Instance.init(this, "YOUR_APPMETRICA_API_KEY")

        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        // NotificationChannel exists only from API 26, hence this check before calling the
        // @RequiresApi method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerNotificationChannels()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun registerNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val commonChannel = NotificationChannel("common_app_channel",
            getString(R.string.app_notifications),
            NotificationManager.IMPORTANCE_DEFAULT)

        // Creating a channel whose id already exists does not add a second channel, so this can
        // run on every launch.
        notificationManager.createNotificationChannel(commonChannel)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isForegrounded   = false
        wasBackgrounded  = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isForegrounded = true
    }
}
