/*
 * Shows history records as RecyclerView rows, where one row at a time can be the active row with
 * action buttons. The adapter holds the record list and the active position. Binding fills the
 * holder from its record, sets click handlers that pass the record to an optional listener, and
 * then applies either the active or the default styling. Tapping a row makes it the active one and
 * rebinds both the old and the new active row. The history type given to the adapter changes the
 * wording and bolding of rows whose record has a reminder available.
 */
package com.jalsatix.doki.ui.activity.history

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.HistoryRecord
import com.jalsatix.doki.entities.others.HistoryRecordTypes
import com.jalsatix.doki.helpers.toStringDateTime

class HistoryRVAdapter(
    val historyType: HistoryType,
    var historyRecords: List<HistoryRecord> = ArrayList()
) :
    RecyclerView.Adapter<HistoryRVAdapter.HistoryRecordViewHolder>() {
    /**
     * Position of the active row, starting as NO_POSITION so no row is active. Binding compares
     * each position with it, so it should change through toggleActiveItem, which also rebinds the
     * affected rows.
     */
    var activeItem: Int = RecyclerView.NO_POSITION
    var itemListener: HistoryItemListener? = null

    /**
     * Replaces the list without notifying the adapter, so the caller must trigger a refresh.
     * activeItem is left unchanged and may then refer to a different record.
     */
    fun updateData(historyRecords: List<HistoryRecord>) {
        this.historyRecords = historyRecords
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryRecordViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.historyrecord_recycleview_item, parent, false)
        return HistoryRecordViewHolder(historyType, view)
    }

    override fun getItemCount() = historyRecords.size

    override fun onBindViewHolder(holder: HistoryRecordViewHolder, position: Int) {
        holder.bindWith(historyRecords[position])
        // The handlers capture the position passed to this bind and read historyRecords at that
        // index again when clicked.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleActiveItem(position)
                itemListener?.onItemClicked(historyRecords[position])
            }
        })
        holder.itemView.findViewById<MaterialButton>(R.id.gotoDocumentButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemListener?.toDocumentClicked(historyRecords[position])
            }
        })
        holder.itemView.findViewById<MaterialButton>(R.id.addReminderButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemListener?.toCalendarClicked(historyRecords[position])
            }
        })

        // Styling is set on every bind because holders are recycled. Without the else branch, a
        // reused holder could keep the buttons and background of an earlier active row.
        if (position == activeItem) {
            holder.makeActive()
        } else {
            holder.makeDefault()
        }
    }

    /**
     * Sets the new active position and rebinds the previous and the new row. Tapping the active
     * row again keeps it active, and nothing here clears the active row.
     */
    fun toggleActiveItem(position: Int) {
        val prev = activeItem
        activeItem = position
        notifyItemChanged(prev)
        notifyItemChanged(activeItem)
    }

    class HistoryRecordViewHolder(val historyType: HistoryType, view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Assigned in bindWith and read by makeActive, so bindWith must run first, as
         * onBindViewHolder does.
         */
        lateinit var historyRecord: HistoryRecord

        fun bindWith(record: HistoryRecord) {
            historyRecord = record
            itemView.apply {
                // A notification row with a reminder shows only the reminder text, a previous-hour
                // activity record shows its text alone, and every other record gets its formatted
                // creation date appended.
                val str = when {
                    historyRecord.reminderAvailable && historyType == HistoryType.NOTIFICATIONS -> historyRecord.reminderAvailableText
                    historyRecord.type == HistoryRecordTypes.previousHourRecognizedActivityLogRecord -> historyRecord.text
                    else -> "${historyRecord.text} ${historyRecord.dateTimeCreatedUtc.toStringDateTime()}"
                }
                val sp = SpannableString(str)

                // Read records bold only the date part, unread ones bold the whole text
                if (!historyRecord.reminderAvailable || historyType != HistoryType.NOTIFICATIONS) {
                    if (historyRecord.type != HistoryRecordTypes.previousHourRecognizedActivityLogRecord) {
                        if (historyRecord.hasBeenRead) {
                            // The date is found by formatting the same timestamp again, and
                            // bolding runs from its first match to the end. For example, in "Scan
                            // added 01.02 10:00", only "01.02 10:00" becomes bold.
                            val startIndex =
                                str.indexOf(historyRecord.dateTimeCreatedUtc.toStringDateTime())
                            sp.setSpan(
                                StyleSpan(Typeface.BOLD),
                                startIndex,
                                str.length,
                                0
                            )
                        } else {
                            sp.setSpan(
                                StyleSpan(Typeface.BOLD),
                                0,
                                str.length,
                                0
                            )
                        }
                    }
                }

                findViewById<TextView>(R.id.historyTextView).apply {
                    text = sp
                    // Read records are drawn grey and unread ones black. makeActive switches to
                    // the unread colours, and makeDefault does not undo that, so a later bindWith
                    // restores them.
                    setTextColor(ContextCompat.getColor(context, if (historyRecord.hasBeenRead) R.color.grey_receipt else R.color.black_clear))
                }
                findViewById<AppCompatImageView>(R.id.historyTypeImageView).apply {
                    setColorFilter(
                        ContextCompat.getColor(
                            context,
                            if (historyRecord.hasBeenRead) R.color.grey_receipt else R.color.colorPrimary
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                    // The icon depends only on the record type, while its tint set above depends
                    // on the read state.
                    setImageResource(when (historyRecord.type) {
                        HistoryRecordTypes.documentUnrecognizedActivityLogRecord -> R.drawable.ic_bad_file_notification
                        HistoryRecordTypes.previousHourRecognizedActivityLogRecord -> R.drawable.ic_doki_history_message_type_system
                        else -> R.drawable.ic_file_add_notification
                    })
                }
                findViewById<MaterialButton>(R.id.gotoDocumentButton).apply {
                    text = when (historyRecord.type) {
                        HistoryRecordTypes.previousHourRecognizedActivityLogRecord -> context.getString(R.string.show_action)
                        else -> context.getString(R.string.to_document)
                    }
                }
            }
        }

        fun makeActive() {
            itemView.apply {
                findViewById<MaterialButton>(R.id.gotoDocumentButton).visibility = View.VISIBLE
                // The reminder button follows reminderAvailable alone, whatever the history type.
                findViewById<MaterialButton>(R.id.addReminderButton).visibility =
                    if (historyRecord.reminderAvailable) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.rootItemView).setBackgroundColor(ContextCompat.getColor(context, R.color.active_record_item))
                findViewById<AppCompatImageView>(R.id.historyTypeImageView).setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)
                findViewById<TextView>(R.id.historyTextView).setTextColor(ContextCompat.getColor(context, R.color.black_clear))
            }
        }

        /**
         * Hides both buttons and clears the background, leaving text and icon colours as bindWith
         * set them.
         */
        fun makeDefault() {
            itemView.apply {
                findViewById<MaterialButton>(R.id.gotoDocumentButton).visibility = View.GONE
                findViewById<MaterialButton>(R.id.addReminderButton).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.rootItemView).setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent))
            }
        }
    }

    /**
     * Each callback receives the record at the clicked row's bound position. onItemClicked is
     * called after the active row has changed.
     */
    interface HistoryItemListener {
        fun onItemClicked(item: HistoryRecord)
        fun toDocumentClicked(item: HistoryRecord)
        fun toCalendarClicked(item: HistoryRecord)
    }

    /**
     * Passed to every holder, where NOTIFICATIONS enables the reminder text and turns off bolding
     * for records with a reminder.
     */
    enum class HistoryType {
        HISTORY, NOTIFICATIONS
    }
}
