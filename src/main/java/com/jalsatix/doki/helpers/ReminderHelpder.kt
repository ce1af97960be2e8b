/*
 * Builds a calendar insert intent that reminds the user about a stored document.
 * createReminderIntent looks up the id among the not-deleted documents of LocalStorageData and
 * returns null when none matches. Otherwise it fills an all-day event whose description holds a
 * link built from the document's id. The start time and title depend on the document's type:
 * InternationalPassportDocument, DrivingLicenseDocument and OsagoDocument start one month before
 * their end date, and every other document starts one year from now and is titled with its name.
 */
package com.jalsatix.doki.helpers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.sync.LocalStorageData

import java.util.Calendar
import java.util.Date

public class ReminderHelpder {
    companion object {
        public fun createReminderIntent(context: Context, documentId: String): Intent? {
            val docService: LocalStorageData = LocalStorageData()
            val loadedDocuments = docService.notDeletedDocuments
            val loadedDocument: LoadedDocument? = loadedDocuments.find { it.id == documentId }
            // The link ends with the document's shortId, or with the given documentId when shortId
            // is null.
            loadedDocument?.let { doc ->
                var fullLink = "http://app.example/docs/"
                fullLink += doc.shortId ?: documentId

                // ACTION_INSERT on the Events URI hands these extras to a calendar app's new-event
                // screen rather than writing the event directly.
                var reminderIntent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(
                        CalendarContract.Events.DESCRIPTION,
                        "Нажмите на ссылку $fullLink для перехода в Доки"
                    )
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)

                // Branches on the found document's runtime type, and the smart cast in each branch
                // gives access to that type's own date field.
                when (loadedDocument) {
                    is InternationalPassportDocument -> {
                        // expirationDate must be non-null or the !! throws NullPointerException.
                        // Subtracting a month keeps the time of day and clamps the day, so an
                        // expiry on 31 March starts the event on 28 or 29 February.
                        val expirationDate =
                            Date(loadedDocument.expirationDate!!)
                        val mydate = Calendar.getInstance()
                        mydate.time = expirationDate
                        mydate.add(Calendar.MONTH, -1)
                        reminderIntent =
                            reminderIntent.putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                mydate.timeInMillis
                            )
                                .putExtra(
                                    CalendarContract.Events.TITLE,
                                    context.getString(R.string.zag_pass_remind_message)
                                )
                    }
                    is DrivingLicenseDocument -> {
                        val expirationDate =
                            Date(loadedDocument.expirationDate!!)
                        val mydate = Calendar.getInstance()
                        mydate.time = expirationDate
                        mydate.add(Calendar.MONTH, -1)
                        reminderIntent =
                            reminderIntent.putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                mydate.timeInMillis
                            )
                                .putExtra(
                                    CalendarContract.Events.TITLE,
                                    context.getString(R.string.drive_licence_remind_message)
                                )
                    }
                    is OsagoDocument -> {
                        // dateTo serves as the end date here. As in the branches above, it must be
                        // non-null, and the start falls one month earlier.
                        val osagoDate =
                            Date(loadedDocument.dateTo!!)
                        val mydate = Calendar.getInstance()
                        mydate.time = osagoDate
                        mydate.add(Calendar.MONTH, -1)
                        reminderIntent =
                            reminderIntent.putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                mydate.timeInMillis
                            )
                                .putExtra(
                                    CalendarContract.Events.TITLE,
                                    context.getString(R.string.osago_remind_message)
                                )
                    }
                    else -> {
                        // Documents of other types have no date read here, so the start is one
                        // year after the current moment, at the current time of day.
                        val mydate = Calendar.getInstance()
                        mydate.add(Calendar.YEAR, 1)
                        reminderIntent = reminderIntent.putExtra(
                            CalendarContract.Events.TITLE,
                            loadedDocument.documentName
                        )
                            .putExtra(
                                CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                mydate.timeInMillis
                            )
                    }
                }

                // The returned intent is only built, not started, so the caller decides how to
                // launch it.
                return reminderIntent
            } ?: return null
        }
    }
}
