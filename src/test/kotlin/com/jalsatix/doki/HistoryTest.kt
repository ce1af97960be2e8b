/*
 * Drives the notifications screen and the full history screen under Robolectric against one seeded
 * account, checking which rows they list, what tapping a row and its buttons starts, and how a
 * row's read state reaches local storage, the server and the unread dot on other screens. Every
 * test starts from the state built in user(): three documents and three history records, one of
 * them a reminder. The notifications list shows three rows: an hour summary counting the previous
 * hour's background document, the reminder and the unrecognised-document record. Rows are read
 * only after the list is forced through a full phone-sized layout, so that their view holders
 * exist.
 */
package com.jalsatix.doki

import android.content.Intent
import android.graphics.Typeface
import android.provider.CalendarContract
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalsatix.doki.entities.others.HistoryRecordTypes
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.history.AllHistoryActivity
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * The seeded account's phone, set by user(); it is later used to sync that account and to find
     * it on the server.
     */
    private lateinit var phone: String
    /**
     * The expiry lies 90 days ahead, so the reminder's calendar event, which begins one month
     * before expiry, is also still in the future.
     */
    private val expires = System.currentTimeMillis() + 90 * Seeded.DAY

    /** A background document of the previous hour, a driving licence with a reminder, an unrecognised document, a plain record. */
    @Before
    fun user() {
        // Resets the process state before seeding, so each test sees only the documents and
        // records below.
        freshProcess()
        // Half past the previous hour, so 14:10 gives 13:30. Calendar carries the change across
        // midnight, so at 00:10 it gives 23:30 on the day before. This places the background
        // document inside the hour that the summary row counts.
        val previousHour = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -1); set(Calendar.MINUTE, 30) }.timeInMillis
        // Seeds the documents from the lambda and the history records from the list, and keeps the
        // phone that identifies the account.
        phone = Seeded.user({
            listOf(Seeded.document("bg", created = previousHour, background = true),
                Seeded.document("dl", "DrivingLicense").apply { addProperty("expirationDate", expires) },
                Seeded.document("un"))
        }, listOf(
            Seeded.record("h-dl", "dl", "RecognizedActivityLogRecord", "Права скоро истекают", reminder = true),
            Seeded.record("h-un", "un", HistoryRecordTypes.documentUnrecognizedActivityLogRecord, "Документ не распознан"),
            Seeded.record("h-bg", "bg", "RecognizedActivityLogRecord", "Чек распознан")))
    }

    /**
     * A member extension, so inside this class it takes precedence over the file-level row of the
     * same name. An exact 1080×1920 pass makes the RecyclerView bind its visible rows.
     * findViewHolderForAdapterPosition returns null for a position that is not bound, and the !!
     * then fails the test.
     */
    private fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the CharSequence itself rather than a String, so the span checks in the second test
     * can still read its StyleSpans.
     */
    private fun View.text() = findViewById<TextView>(R.id.historyTextView).text
    /**
     * Asserts that the button is visible before clicking it, because performClick runs the
     * listener even on a hidden view.
     */
    private fun View.click(id: Int) = findViewById<View>(id).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()

    @Test
    fun notificationsListTheHourSummaryAndReminderRowsThatActWhenTapped() {
        val history = launch<HistoryActivity>()
        val list = history.findViewById<RecyclerView>(R.id.historyRecyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(list.row(0).text().startsWith("Найдено документов: 1"))
        assertEquals("Напоминание: Права скоро истекают", list.row(1).text().toString())
        assertTrue(list.row(2).text().startsWith("Документ не распознан"))

        // A tap expands the row and marks it read: saved in the book, then synced.
        list.row(1).performClick()
        // The reminder button is clicked only after the tap above has expanded the row.
        list.row(1).click(R.id.addReminderButton)
        // The started intent wraps the calendar insert in EXTRA_INTENT, so the event's fields are
        // read from the inner intent.
        val chooser = shadowOf(history).nextStartedActivity
        val reminder = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_INSERT, reminder.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, reminder.data)
        assertEquals(history.getString(R.string.drive_licence_remind_message), reminder.getStringExtra(CalendarContract.Events.TITLE))
        // One month before expiry at the same time of day: an expiry on 15 June at 10:00 gives 15
        // May at 10:00.
        val begin = Calendar.getInstance().apply { timeInMillis = expires; add(Calendar.MONTH, -1) }.timeInMillis
        assertEquals(begin, reminder.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        list.row(1).click(R.id.gotoDocumentButton)
        assertEquals("dl", shadowOf(history).nextStartedActivity.getStringExtra("documentId"))
        // The tap alone has already stored the read flag in local storage, before any sync.
        assertTrue(LocalStorageData().historyRecords.single { it.id == "h-dl" }.hasBeenRead)
        // A sync that brings no new documents still sends the read flag up to the server.
        Seeded.sync(phone, listOf())
        assertTrue(Backend.server.accountByPhone(phone).history().single { it.get("id").asString == "h-dl" }.get("hasBeenRead").asBoolean)

        // The hour summary's button opens the search with its documents.
        list.row(0).performClick()
        // Expanding the summary row collapses the reminder row, whose document button is hidden
        // again.
        assertEquals(View.GONE, list.row(1).findViewById<View>(R.id.gotoDocumentButton).visibility)
        list.row(0).click(R.id.gotoDocumentButton)
        val found = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, found.action)
        // Builds the search screen from the started intent, to check that it shows the summary's
        // single document.
        val search = Robolectric.buildActivity(SearchActivity::class.java, found).setup().get()
        assertEquals("Найдено документов: 1", search.findViewById<TextView>(R.id.documents_count_text_view).text.toString())
        // The summary row's read flag is stored as JSON in UserConfig, not among the history
        // records.
        assertTrue(UserConfig.getLocalHistoryRecord()!!.contains("\"hasBeenRead\":true"))

        // allHistoryClicked ignores which view was tapped, so a new View is enough.
        history.allHistoryClicked(View(history))
        assertEquals(AllHistoryActivity::class.java.name, shadowOf(history).nextStartedActivity.component!!.className)
    }

    @Test
    fun allHistoryListsEveryRecordAndARowShowsItsReadState() {
        val all = launch<AllHistoryActivity>()
        val list = all.findViewById<RecyclerView>(R.id.historyRecyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        // Finds the single bold StyleSpan in a row's text and returns its start. A start of 0
        // means the whole text is bold.
        val bold = { row: Int -> (list.row(row).text() as Spanned).let { t -> t.getSpans(0, t.length, StyleSpan::class.java)
            .single { it.style == Typeface.BOLD }.let { t.getSpanStart(it) } } }
        // In the full list, row 2 is the background document's record: its button opens "bg"
        // below.
        assertEquals("an unread row is bold throughout", 0, bold(2))

        list.row(2).performClick()
        list.row(2).click(R.id.gotoDocumentButton)
        val open = shadowOf(all).nextStartedActivity
        assertEquals(ViewDocumentActivity::class.java.name, open.component!!.className)
        assertEquals("bg", open.getStringExtra("documentId"))
        // Row 0 is the reminder record, which keeps its calendar button in this list as well.
        list.row(0).performClick()
        list.row(0).click(R.id.addReminderButton)
        assertEquals(Intent.ACTION_INSERT, shadowOf(all).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        assertTrue(LocalStorageData().historyRecords.single { it.id == "h-bg" }.hasBeenRead)
        // Once read, the bold span starts after the record text and a space: 13 characters plus
        // the space give 14.
        assertEquals("a read row is bold from its date", "Чек распознан ".length, bold(2))
    }

    @Test
    fun notificationsDotShowsWhileRecordsAreUnread() {
        // Reads the dot on any screen that has one.
        val dot = { screen: android.app.Activity -> screen.findViewById<View>(R.id.notificationsDot).visibility }
        assertEquals(View.VISIBLE, dot(Seeded.homeScreen()))
        assertEquals(View.VISIBLE, dot(launch<ProfileActivity>()))

        val history = launch<HistoryActivity>()
        val list = history.findViewById<RecyclerView>(R.id.historyRecyclerView)
        list.row(1).performClick()
        list.row(2).performClick()
        // Reading the reminder and the unrecognised rows is not enough; the summary row still
        // keeps the dot visible.
        assertEquals("the hour summary is still unread", View.VISIBLE, dot(Seeded.homeScreen()))
        list.row(0).performClick()
        assertEquals(View.GONE, dot(Seeded.homeScreen()))
        assertEquals(View.GONE, dot(launch<ProfileActivity>()))
        // The indicator check itself also reports nothing unread once all three rows are read.
        assertFalse(LocalStorageData().showNotificationsIndicator(history))
    }

    @Test
    fun aBlankSavedHourSummaryIsBuiltAgain() {
        // Clears the saved summary; the profile screen still shows the dot.
        UserConfig.saveLocalHistoryRecord("")
        assertEquals(View.VISIBLE, launch<ProfileActivity>().findViewById<View>(R.id.notificationsDot).visibility)
        // Cleared again so that the history screen also starts from a blank saved summary.
        UserConfig.saveLocalHistoryRecord("")
        val list = launch<HistoryActivity>().findViewById<RecyclerView>(R.id.historyRecyclerView)
        // The summary row is rebuilt from the seeded documents and still counts the background
        // one.
        assertTrue(list.row(0).text().startsWith("Найдено документов: 1"))
    }
}
