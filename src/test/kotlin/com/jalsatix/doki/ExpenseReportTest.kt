/*
 * Drives the expense report end to end under Robolectric. A seeded user opens
 * ExpenseReportActivity from the helpers screen, picks payment documents from a pack and on
 * SelectDocumentActivity, fills in the report form and sends it; the test then reads the stored
 * report back from the backend. The report's four ViewPager tabs are walked with the next-step
 * button, and tab() tells which step the activity accepted, since a step that rejects its data
 * stays put and shows a toast. Child activities are built by hand from the intents the parent
 * started, and their results go back through receiveResult, so the test plays the system's part
 * between screens. Each test starts from freshProcess.
 */
package com.jalsatix.doki

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jalsatix.doki.ui.activity.documents.SelectDocumentActivity
import com.jalsatix.doki.ui.activity.main.HelpersActivity
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ExpenseReportTest {
    @Before
    fun newProcess() = freshProcess()

    /**
     * This is the same fixed 1080 by 1920 layout as the shared layOut, but without idling the
     * looper, so posted work stays queued until a later idle.
     */
    private fun View.relayout() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Only laid-out positions have a holder, so a position off the screen makes the !! throw.
     */
    private fun RecyclerView.card(position: Int): View {
        relayout()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The looper runs a full second ahead, not only what is due now, so work the click posts with
     * a delay of up to a second has run before the tab is read.
     */
    private fun ExpenseReportActivity.next() {
        findViewById<View>(R.id.nextStepButton).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * This is the pager's current page index, from 0 (start) to 3 (sending).
     */
    private fun ExpenseReportActivity.tab() = findViewById<ViewPager>(R.id.tabsPager).currentItem
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * The cast is to the platform AlertDialog, so it throws if no dialog was shown or the latest
     * one is of another kind.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The events drag from x 100 to x 700 in 30 ms while y moves only 6 pixels, so they read as a
     * fast sideways swipe rather than a tap or a scroll. All four events share down time t.
     */
    private fun fling(card: View) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0),
            MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300f, 52f, 0),
            MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500f, 54f, 0),
            MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 700f, 56f, 0)).forEach { card.dispatchTouchEvent(it) }
    }

    /** Opens the report from the helpers screen's card. */
    private fun openReport(): ExpenseReportActivity {
        // The helpers screen only records the intent its card starts. The report is built from
        // that same intent, so it gets whatever extras the card put in.
        val helpers = launch<HelpersActivity>()
        helpers.findViewById<View>(R.id.advance_report_container).performClick()
        return Robolectric.buildActivity(ExpenseReportActivity::class.java, shadowOf(helpers).nextStartedActivity).setup().get()
    }

    @Test
    fun reportFromPackAndChosenReceiptsIsFilledAndSent() {
        // r1, r2 and the document u1 share the trip pack, while r3 sits in another pack of the
        // user's. Only r1 and r2 are expected from the pack step below.
        val phone = Seeded.user({ phone ->
            val trip = Seeded.pack("Командировка")
            listOf(Seeded.receipt("r1", "250,50", "ООО Ромашка", packIds = listOf(trip)),
                Seeded.receipt("r2", "100", "ИП Лютик", packIds = listOf(trip)),
                Seeded.document("u1", packIds = listOf(trip)),
                Seeded.receipt("r3", "40", "ООО Василёк", packIds = listOf(Seeded.packId(phone, false))))
        })
        val report = openReport()
        assertEquals(listOf("Начало", "Документы", "Отчёт", "Отправка"),
            (0..3).map { report.findViewById<ViewPager>(R.id.tabsPager).adapter!!.getPageTitle(it).toString() })

        // 1. The pack's payment documents.
        report.findViewById<View>(R.id.select_pack_button).performClick()
        // The looper runs a second ahead so the pack's documents are added and the pager has moved
        // before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // u1 is in the same pack but is not picked up.
        assertEquals(listOf("r1", "r2"), report.selectedDocuments.map { it.id })
        assertEquals(1, report.tab())

        // 2. One more receipt chosen on the selection screen; a long press opens a document.
        report.findViewById<View>(R.id.fab).performClick()
        // The fab starts the selection screen for a result, and the test builds that screen itself
        // from the same intent.
        val asked = shadowOf(report).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectDocumentActivity::class.java, asked.intent).setup().get()
        val cards = select.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, cards.adapter!!.itemCount)
        // Card order is not assumed: r3 is found as the one card whose description holds its
        // amount, 40.
        val r3 = (0..2).single { cards.card(it).findViewById<TextView>(R.id.document_description_textview).text.contains("40") }
        cards.card(r3).performLongClick()
        // A long press opens the document rather than choosing it. The plain click below is what
        // chooses it.
        assertEquals(ViewDocumentActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
        cards.card(r3).performClick()
        select.findViewById<View>(R.id.ReadyButton).performClick()
        assertTrue(select.isFinishing)
        // The selection's result goes back to the report as the system would deliver it, keyed by
        // the same request intent.
        shadowOf(report).receiveResult(asked.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // r3 is added after the pack's two receipts.
        assertEquals(listOf("r1", "r2", "r3"), report.selectedDocuments.map { it.id })
        // The total is 250.50 + 100 + 40 = 390.50, so r1's comma amount counts as 250.50.
        assertEquals("На сумму 390.50 \ua750", report.findViewById<TextView>(R.id.priceTextView).text.toString())

        // A swipe removes a document and the total follows.
        val list = report.findViewById<RecyclerView>(R.id.recycler_view)
        // Card 1 is r2, and swiping it away takes 100 off the total: 390.50 − 100 = 290.50.
        fling(list.card(1))
        assertEquals(listOf("r1", "r3"), report.selectedDocuments.map { it.id })
        assertEquals("На сумму 290.50 \ua750", report.findViewById<TextView>(R.id.priceTextView).text.toString())

        // 3. The report's fields; the date from the date picker.
        report.next()
        assertEquals(2, report.tab())
        // The spent field starts with the total of the documents still chosen.
        assertEquals("290.50", report.findViewById<EditText>(R.id.moneySpentEditText).text.toString())
        // The date is picked through the end icon of the date's text input layout, which opens a
        // MaterialDatePicker fragment.
        report.findViewById<View>(R.id.tlExpReport).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        ShadowLooper.idleMainLooper()
        val picker = report.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().single()
        // The picker's window is laid out so its GridViews exist. The grid whose middle item is a
        // Long is taken as the month of days.
        val days = picker.dialog!!.window!!.decorView.let { it.relayout(); grids(it) }.first { it.adapter.getItem(it.adapter.count / 2) is Long }
        // Null cells are skipped, so a cell holding a real day is the one clicked.
        val day = (0 until days.adapter.count).first { days.adapter.getItem(it) != null }
        days.performItemClick(null, day, 0)
        picker.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        ShadowLooper.idleMainLooper()
        val date = report.findViewById<EditText>(R.id.dateEditText).text.toString()
        // Only the dd.MM.yyyy shape is checked, because the day clicked depends on the month the
        // picker opens on.
        assertTrue(date, date.matches(Regex("""\d\d\.\d\d\.\d{4}""")))
        report.type(R.id.prepaidAppointmentEditText, "Командировка в Тверь")
        report.type(R.id.moneyReceivedEditText, "1000")
        // With the switch on, the allowance and the day count are added into the sum shown on the
        // next tab.
        report.findViewById<SwitchMaterial>(R.id.dailyAllowanceSwitch).isChecked = true
        report.type(R.id.dailyAllowanceMoneyEditText, "700.10")
        report.type(R.id.daysCountEditText, "3")

        // 4. The summary, and the report sent.
        report.next()
        assertEquals(3, report.tab())
        // Two documents remain after the swipe.
        assertEquals("2", report.findViewById<TextView>(R.id.docsCountTextView).text.toString())
        // Spent is the documents plus the allowance times the days: 290.50 + 700.10 × 3 = 290.50 +
        // 2100.30 = 2390.80.
        assertEquals("2390.80 ₽", report.findViewById<TextView>(R.id.moneySpentTextView).text.toString())
        // Over-prepaid is spent minus received: 2390.80 − 1000 = 1390.80.
        assertEquals("1390.80 ₽", report.findViewById<TextView>(R.id.overPrepaidTextView).text.toString())
        report.next()
        // The test waits until the latest dialog carries the success title, so the reads below
        // find a report the backend already holds.
        waitFor { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).title == "Отчет отправлен" } == true }
        // single() also checks that exactly one report was stored.
        val sent = Backend.server.accountByPhone(phone).reports().single()
        assertEquals(listOf("r1", "r3"), sent.getAsJsonArray("documentIds").map { it.asString })
        assertEquals(2390.8, sent.get("priceSpentRub").asDouble, 0.001)
        assertEquals(1000.0, sent.get("priceReceivedRub").asDouble, 0.001)
        assertEquals(true, sent.get("dailyAllowance").asBoolean)
        assertEquals(700.1, sent.get("priceDailyAllowanceRub").asDouble, 0.001)
        assertEquals(3, sent.get("days").asInt)
        assertEquals("Командировка в Тверь", sent.get("prepaidEexpenseAppointment").asString)
        // The picked date reaches the backend as the same text the date field showed.
        assertEquals(date, sent.get("dateTimeStringLocal").asString)

        // The success dialog, then the rate prompt, whose "rate" opens the store page.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val rater = latestDialog()
        assertEquals(report.getString(R.string.app_rater_title), shadowOf(rater).title)
        assertEquals(report.getString(R.string.rate), rater.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        press(rater, DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(report).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.jalsatix.doki", store.dataString)

        // Once the report is sent, the last step's button closes the activity. The count of 1
        // below shows that pressing it again sends nothing more.
        assertEquals(report.getString(R.string.close_action), report.findViewById<TextView>(R.id.nextStepButton).text.toString())
        report.next()
        assertTrue(report.isFinishing)
        assertEquals(1, Backend.server.accountByPhone(phone).reports().size)
    }

    /**
     * This collects every GridView under root, depth first in child order, so the picker's month
     * grid can be found among them.
     */
    private fun grids(root: View): List<GridView> = when (root) {
        is GridView -> listOf(root)
        is android.view.ViewGroup -> (0 until root.childCount).flatMap { grids(root.getChildAt(it)) }
        else -> listOf()
    }

    @Test
    fun reportStepsCheckTheirData() {
        Seeded.user({ listOf(Seeded.receipt("r1", "250", "ООО Ромашка")) })
        val report = openReport()

        // No pack of one's own: nothing to add from the spinner.
        report.findViewById<View>(R.id.select_pack_button).performClick()
        assertEquals(report.getString(R.string.no_packet_for_report), shadowOf(latestDialog()).message.toString())
        // Next on the first tab with no documents chosen is refused with a toast, and the pager
        // stays on tab 0.
        report.next()
        assertEquals(report.getString(R.string.select_documents), ShadowToast.getTextOfLatestToast())
        assertEquals(0, report.tab())

        // Choose the receipt on the selection screen.
        report.findViewById<View>(R.id.selectDocumentsButton).performClick()
        val asked = shadowOf(report).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectDocumentActivity::class.java, asked.intent).setup().get()
        // The one receipt is the only card, at position 0.
        select.findViewById<RecyclerView>(R.id.recycler_view).card(0).performClick()
        select.findViewById<View>(R.id.ReadyButton).performClick()
        shadowOf(report).receiveResult(asked.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Choosing documents moves the pager to the second tab on its own, with no next click.
        assertEquals(1, report.tab())
        report.next()

        // A required field left empty, and an amount that is not a number.
        report.type(R.id.dateEditText, "01.12.2026")
        // The number check runs when the field loses focus. Calling the listener with false runs
        // that check without moving focus. 12,5 with a comma is marked as not a number, while 12.5
        // below passes.
        report.type(R.id.moneyReceivedEditText, "12,5")
        report.findViewById<View>(R.id.moneyReceivedEditText).let { it.onFocusChangeListener.onFocusChange(it, false) }
        assertEquals("Необходимо указать число", report.findViewById<EditText>(R.id.moneyReceivedEditText).error)
        // Next is refused while the required appointment field is empty, and the tab stays at 2.
        report.next()
        assertEquals(report.getString(R.string.fill_requied_fields), ShadowToast.getTextOfLatestToast())
        assertEquals(2, report.tab())
        report.type(R.id.prepaidAppointmentEditText, "Командировка")
        report.type(R.id.moneyReceivedEditText, "12.5")
        // With the appointment set and the amount written as 12.5, the step is accepted and the
        // pager reaches the summary.
        report.next()
        assertEquals(3, report.tab())
    }

    @Test
    fun offlineTheReportFromTheDrawerCloses() {
        Seeded.user({ listOf() })
        // With no default network and no active network info, the app sees the device as offline.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setDefaultNetworkActive(false)
        connectivity.setActiveNetworkInfo(null)
        val helpers = launch<HelpersActivity>()
        // The drawer item is selected by calling the activity's navigation handler directly.
        helpers.onNavigationItemSelected(RoboMenuItem(R.id.nav_item_expense_report))
        val report = Robolectric.buildActivity(ExpenseReportActivity::class.java, shadowOf(helpers).nextStartedActivity).setup().get()
        // The offline message shows as soon as the report is set up, before any step is taken.
        assertEquals(report.getString(R.string.no_enabled_on_offline), shadowOf(latestDialog()).message.toString())
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // Confirming that dialog finishes the report, so no step can be reached offline.
        assertTrue(report.isFinishing)
    }
}
