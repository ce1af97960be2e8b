/*
 * Holds one history entry, serializes it to JSON with Gson, and checks whether it was created
 * within the current local clock hour. The secondary constructor builds a fresh entry that is
 * unread, has no reminder, has data version 1 and an empty reminder text.
 */
package com.jalsatix.doki.entities.others

import com.google.gson.GsonBuilder
import java.util.Calendar

data class HistoryRecord(val id: String, val documentId: String, val text: String, val type: String,
                         var hasBeenRead: Boolean, var reminderAvailable: Boolean, var fieldsDataVersion: Int = 1,
                         val dateTimeCreatedUtc: Long, val reminderAvailableText: String, val documentIdList: ArrayList<String> = arrayListOf()) {

    /**
     * The id and documentId come from two separate clock reads, so they can differ by a
     * millisecond. The given list is copied into a new ArrayList, so later changes to the caller's
     * list do not reach this record.
     */
    constructor(text: String, type: String, documentIdList: List<String>) : this(
            System.currentTimeMillis().toString(),
            System.currentTimeMillis().toString(),
            text,
            type,
            false,
            false,
            1,
            Calendar.getInstance().timeInMillis,
            "",
            ArrayList(documentIdList)
    )

    fun toGson(): String {
        // With serializeNulls, any field that holds null is written as an explicit JSON null
        // instead of being left out.
        val gson = GsonBuilder().serializeNulls().create()
        return gson.toJson(this)
    }

    @JvmName("isRecordActual")
    fun isRecordActual(): Boolean {

        // Calendar.getInstance uses the device's default time zone, so the hour boundaries are
        // local even though the stored value is compared as epoch milliseconds.
        val thisHourStartCalendar = Calendar.getInstance()
        thisHourStartCalendar.set(Calendar.MINUTE, 0)
        thisHourStartCalendar.set(Calendar.SECOND, 0)
        thisHourStartCalendar.set(Calendar.MILLISECOND, 0)
        val thisHourStart = thisHourStartCalendar.timeInMillis

        val nextHourStart = Calendar.getInstance()
        // The hour is added before the smaller fields are zeroed, so 14:37 becomes 15:37 and then
        // 15:00.
        nextHourStart.add(Calendar.HOUR_OF_DAY, 1)
        nextHourStart.set(Calendar.MINUTE, 0)
        nextHourStart.set(Calendar.SECOND, 0)
        nextHourStart.set(Calendar.MILLISECOND, 0)
        val nextHourStartInMillis = nextHourStart.timeInMillis

        // At 14:37:05 the bounds are 14:00:00 and 15:00:00, and both are exclusive.
        return this.dateTimeCreatedUtc > thisHourStart && this.dateTimeCreatedUtc < nextHourStartInMillis
    }
}
