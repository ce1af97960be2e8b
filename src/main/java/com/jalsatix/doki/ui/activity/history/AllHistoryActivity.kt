/*
 * Lists all stored history records, showing a placeholder text when there are none. The adapter's
 * listener is attached in onStart and cleared in onStop, so clicks are handled only while the
 * screen is started. Clicking an unread record marks it read, gives it a data version above every
 * stored one, writes it back into the stored list and saves; the other buttons open the record's
 * document or a reminder chooser.
 */
package com.jalsatix.doki.ui.activity.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.HistoryRecord
import com.jalsatix.doki.helpers.ReminderHelpder
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.history.HistoryRVAdapter.HistoryItemListener
import com.jalsatix.doki.ui.activity.history.HistoryRVAdapter.HistoryType
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity

class AllHistoryActivity :
    AuthActivity(),
    HistoryItemListener {

    /**
     * Created with the instance and bound to the list in onCreate; requestHistoryRecords feeds it
     * new data.
     */
    var listAdapter: HistoryRVAdapter = HistoryRVAdapter(HistoryType.HISTORY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_notifications)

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

    fun requestHistoryRecords() {
        val items = localStorageData.historyRecords
        val placeHolder: TextView = findViewById(R.id.placeHolderTextView)
        placeHolder.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        listAdapter.updateData(items)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Back closes the screen by finishing the activity directly.
        this.finish()
    }


    override fun onItemClicked(clickedItem: HistoryRecord) {
        if (!clickedItem.hasBeenRead) {
            clickedItem.hasBeenRead = true
            // Example: if the highest stored field version is 7, the record gets 8. Records
            // already read are left untouched.
            clickedItem.fieldsDataVersion = localStorageData.calculateMaxFieldVersion() + 1

            var index = -1
            // The loop does not stop at a match, so the last record with the same id is the one
            // replaced.
            for ((i, item) in localStorageData.historyRecords.withIndex()) {
                if (item.id == clickedItem.id) index = i
            }
            localStorageData.historyRecords[index] = clickedItem
            // Persists the updated list after the record is replaced in memory.
            localStorageData.SaveToBook()
        }
    }

    override fun toDocumentClicked(item: HistoryRecord) {
        val intent = Intent(this, ViewDocumentActivity::class.java)
        intent.putExtra("documentId", item.documentId)
        startActivity(intent)
    }

    override fun toCalendarClicked(item: HistoryRecord) {
        startActivity(Intent.createChooser(ReminderHelpder.createReminderIntent(this, item.documentId), null))
    }
}
