/*
 * Sets up the periodic gallery scan. ScanFilesSchedule enqueues one regular scan at once and arms
 * a repeating alarm. Each alarm broadcast reaches ScanAlarmReceiver, which enqueues the same scan
 * again. Both paths go through enqueueRegularScan, so every scan reaches ScanFilesJobService with
 * the REGULAR_SCAN action.
 */
package com.jalsatix.doki.controllers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.jalsatix.doki.services.ScanFilesJobService

/**
 * Schedules the regular gallery scan. Created with its activity, before that activity has a base
 * context, so the context is used only when a schedule is set.
 */
class AlarmManagerController(private val context: Context) {

    companion object {
        /**
         * The receiver gets its context from the broadcast, so this helper sits in the companion
         * and takes the context as a parameter.
         */
        private fun enqueueRegularScan(context: Context) {
            val work = Intent(context, ScanFilesJobService::class.java)
            work.action = ScanFilesJobService.REGULAR_SCAN
            ScanFilesJobService.enqueueWork(context, work)
        }
    }

    /**
     * Scans now, then about every 15 minutes. Calling it again replaces the alarm instead of adding
     * another one.
     */
    fun ScanFilesSchedule() {
        enqueueRegularScan(context)

        // Request code 0 and the same receiver intent with FLAG_UPDATE_CURRENT yield one shared
        // PendingIntent, and an alarm set with a matching PendingIntent replaces the old one.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, ScanAlarmReceiver::class.java), flags)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME does not wake the device. The first alarm is due fifteen minutes from
        // now because a scan was already enqueued above.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pendingIntent)
    }

    /**
     * Receives the repeating alarm and enqueues one regular scan. Must be declared in the manifest.
     */
    class ScanAlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            enqueueRegularScan(context)
        }
    }
}
