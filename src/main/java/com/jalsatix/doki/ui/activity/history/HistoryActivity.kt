/*
 * Shows the notification list: a first entry summarising documents recognised in the previous
 * hour, followed by stored history records that have a reminder available or report an
 * unrecognised document. The summary is cached as JSON through UserConfig and reused while it
 * stays actual, otherwise rebuilt and saved again. Marking an entry read saves the summary back to
 * UserConfig and any other record into localStorageData. The summary's document button opens
 * SearchActivity with all its document ids, while other records open their single document.
 */
package com.jalsatix.doki.ui.activity.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.HistoryRecord
import com.jalsatix.doki.entities.others.HistoryRecordTypes
import com.jalsatix.doki.helpers.ReminderHelpder
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toStringDateTime
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.history.HistoryRVAdapter.HistoryItemListener
import com.jalsatix.doki.ui.activity.history.HistoryRVAdapter.HistoryType
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import java.util.Calendar

class HistoryActivity :
    AuthActivity(),
    HistoryItemListener {

    var listAdapter: HistoryRVAdapter = HistoryRVAdapter(HistoryType.NOTIFICATIONS)

    /**
     * Filled only when a new summary is built; stays empty when a cached summary is reused.
     */
    var documentsPreviousHour: List<LoadedDocument> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        val historyRecyclerView: RecyclerView = findViewById(R.id.historyRecyclerView)
        historyRecyclerView.setLayoutManager(LinearLayoutManager(this))

        historyRecyclerView.setAdapter(listAdapter)
        requestHistoryRecords()
    }

    override fun onStart() {
        super.onStart()
        listAdapter.itemListener = this
    }

    override fun onStop() {
        super.onStop()
        listAdapter.itemListener = null
    }

    /**
     * The summary's label time is one hour back with minutes set to zero, e.g. at 14:37 it becomes
     * 13:00; seconds are left as they are. The new record overwrites any cached one.
     */
    fun getNewBgScanRecord(): HistoryRecord {
        documentsPreviousHour = localStorageData.getDocumentsPreviousHour()
        val previousHourRecord = HistoryRecord(
            getString(R.string.prev_hour_founded_docs, documentsPreviousHour.size,
                Calendar.getInstance().apply {
                    // Calendar.add adjusts the day too, so at 00:20 the label time becomes 23:00
                    // of the day before.
                    add(Calendar.HOUR_OF_DAY, -1)
                    set(Calendar.MINUTE, 0)
                }.timeInMillis.toStringDateTime()),
            HistoryRecordTypes.previousHourRecognizedActivityLogRecord, documentsPreviousHour.map { it.id }
        )
        UserConfig.saveLocalHistoryRecord(previousHourRecord.toGson())
        return previousHourRecord
    }

    fun requestHistoryRecords() {
        val items = arrayListOf<HistoryRecord>()

        val savedPreviousHourHistoryRecord =
            UserConfig.getLocalHistoryRecord()
        val previousHourRecord: HistoryRecord
        // Gson returns null for a null string, so savedRecord is null when nothing is cached.
        val savedRecord = Gson().fromJson(savedPreviousHourHistoryRecord, HistoryRecord::class.java)
        // A saved summary is reused while it parses and is still actual. Otherwise, or when none is
        // saved, a new one is built.
        if (savedPreviousHourHistoryRecord != null && savedRecord != null && savedRecord.isRecordActual()) {
            previousHourRecord = Gson().fromJson(savedPreviousHourHistoryRecord, HistoryRecord::class.java)
        }
        else {
            previousHourRecord = getNewBgScanRecord()
        }
        items.add(previousHourRecord)

        // Each record with a reminder available or an unrecognised document type is kept; other
        // types appear only in AllHistoryActivity.
        items.addAll(localStorageData.historyRecords.filter { it.reminderAvailable ||
                it.type == HistoryRecordTypes.documentUnrecognizedActivityLogRecord})
        val placeHolder: TextView = findViewById(R.id.placeHolderTextView)
        placeHolder.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        listAdapter.updateData(items)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    fun allHistoryClicked(view: View) {
        startActivity(Intent(this, AllHistoryActivity::class.java))
    }

    override fun onBackPressed() {
        this.finish()
    }


    override fun onItemClicked(clickedItem: HistoryRecord) {
        if (!clickedItem.hasBeenRead) {
            clickedItem.hasBeenRead = true
            clickedItem.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1

            if (clickedItem.type == HistoryRecordTypes.previousHourRecognizedActivityLogRecord) {
                // The summary was built here and cached only in UserConfig, so its read state is
                // kept by rewriting that JSON.
                UserConfig.saveLocalHistoryRecord(clickedItem.toGson())}
            else {
                var index = -1
                // As in AllHistoryActivity, the last record with a matching id is the one
                // replaced.
                for ((i, item) in localStorageData.historyRecords.withIndex()) {
                    if (item.id == clickedItem.id) index = i
                }
                localStorageData.historyRecords[index] = clickedItem
                localStorageData.SaveToBook()
            }
        }
    }

    override fun toDocumentClicked(item: HistoryRecord) {
        if(item.type == HistoryRecordTypes.previousHourRecognizedActivityLogRecord) {
            val intent = Intent(this, SearchActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            // Every document id of the summary goes as an array under the DATA extra, with
            // ACTION_VIEW as the action.
            intent.putExtra("DATA", item.documentIdList.toTypedArray());
            startActivity(intent)}
        else{
            val intent = Intent(this, ViewDocumentActivity::class.java)
            intent.putExtra("documentId", item.documentId)
            startActivity(intent)}
    }

    override fun toCalendarClicked(item: HistoryRecord) {
        // The chooser lets the user pick an app for the reminder intent built for the record's
        // document; no chooser title is given.
        startActivity(Intent.createChooser(ReminderHelpder.createReminderIntent(this, item.documentId), null))
    }
}
