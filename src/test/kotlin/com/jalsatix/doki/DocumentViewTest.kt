/*
 * Robolectric tests of the document screen: what it shows for a receipt and for each type,
 * changing the type, putting a document into a pack and deleting it, sharing, printing and
 * calendar reminders, and keeping the right page across recreation. Tests build documents with
 * doc, give them to a user, open ViewDocumentActivity and read its views, and they check the
 * server after sync. Activities the screen starts are never run: they are read back from the
 * recorded Intents, with choosers unwrapped first.
 */
package com.jalsatix.doki

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.jalsatix.doki.entities.documents.WarrantyCardDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.BoardingPass
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.CashierOrder
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.DrivingLicense
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.InternationalPassport
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Osago
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Passport
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.PensionInsurance
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Receipt
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.UnrecognizedDocument
import com.jalsatix.doki.ui.activity.view.document.ImageViewDialog
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.CashierInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.DrivingLicenseInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.InternationalPassportInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.OsagoInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.PassportInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.PensionInsuranceInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.ReceiptInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.SimpleDocumentInfoFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.view.UnknownDocumentInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Android's print spooler can't run here: the job PrintManager is handed is recorded instead. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName)
        return null
    }

    companion object {
        /**
         * Kept in the companion so the test can read it without holding the shadow instance.
         */
        val jobs = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class DocumentViewTest : DocumentsTestBase() {
    /**
     * dateTo is 28.02.2021, which the reminder test counts back from, and documentName is what the
     * print job is named after.
     */
    private val osago = doc(Osago, "documentName" to "Полис", "holderName" to "Петров", "ownerName" to "Петров",
        "dateFrom" to date("01.03.2020"), "dateTo" to date("28.02.2021"))

    /**
     * Pops the next Intent the app recorded as started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The screen wraps shares and reminders in a chooser; this checks for the chooser and returns
     * the Intent inside it.
     */
    private fun chosen(): Intent = started().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * One value per info row, read from each row's infoValueTV.
     */
    private fun infoValues(view: ViewDocumentActivity): List<String> {
        val rows = view.findViewById<RecyclerView>(R.id.infoItemsRecyclerView)
        return (0 until rows.adapter!!.itemCount).map { rows.item(it).findViewById<TextView>(R.id.infoValueTV).text.toString() }
    }

    private fun text(view: ViewDocumentActivity, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun documentScreenShowsPagesTypePacksSnippetAndReceiptItems() {
        // The receipt's sum and seller feed the title, the info rows and the keyword match checked
        // below.
        val receipt = doc(Receipt, "sumRub" to "80", "sellerName" to "Пекарня у дома", "receiptStatus" to 10,
            "receiptStatusDisplayName" to "Проверен",
            "items" to listOf(mapOf("quantity" to "2", "name" to "Хлеб", "priceRub" to "40", "sumRub" to "80")),
            packs = listOf(PERSONAL))
        userWithDocuments(receipt)
        // The search keyword is lowercase and only the start of a word, yet the snippet is
        // expected to show the seller name "Пекарня у дома" that it matches.
        val view = viewDocument(receipt, Intent().putExtra("BY_KEYWORDS", "пекар"))
        view.layOut()

        assertEquals("1", text(view, R.id.pages_count_text_view))
        // The title is built from the sum: "80" gives "Чек на 80".
        assertEquals("Чек на 80", text(view, R.id.title_text_view))
        val label = view.findViewById<TextView>(R.id.document_type_text_view)
        assertEquals("Кассовый чек", label.text.toString())
        // The type label's background is tinted with the type's color using SRC_IN.
        assertEquals(PorterDuffColorFilter(DocumentTypes.getColor(Receipt), PorterDuff.Mode.SRC_IN), label.background.colorFilter)
        assertEquals(R.drawable.ic_doki_document_status_done_full,
            shadowOf(view.findViewById<ImageView>(R.id.status_image_view).drawable).createdFromResId)
        assertEquals(PERSONAL, view.findViewById<RecyclerView>(R.id.document_packs_header_recycler_view).item(0)
            .findViewById<TextView>(R.id.document_pack_name_textview).text)
        assertTrue(view.findViewById<View>(R.id.searchKeywordContainer).isShown)
        assertTrue(text(view, R.id.searchKeywordText).contains("Пекарня"))
        val item = view.findViewById<RecyclerView>(R.id.receiptItemsRecyclerView).item(0)
        assertEquals("Хлеб", item.findViewById<TextView>(R.id.receipt_item_name_textview).text)
        // Quantity and unit price make the item line: "2" and "40" show as "2 x 40 ₽".
        assertEquals("2 x 40 ₽", item.findViewById<TextView>(R.id.receipt_item_quantity_textview).text)
        assertTrue(view.supportFragmentManager.findFragmentById(R.id.fragment_container) is ReceiptInfoFragment)
        assertTrue(infoValues(view).containsAll(listOf("80", "Пекарня у дома", "Проверен")))
        // Opening the screen is enough to mark the stored document read.
        assertTrue("the first view marks it read", local().documents.single().isWasRead)

        view.findViewById<View>(R.id.imagePager).layOut()
        // Tapping the first page opens the full-screen ImageViewDialog.
        view.findViewById<ViewPager>(R.id.imagePager).getChildAt(0).performClick()
        view.layOut()
        val dialog = view.supportFragmentManager.findFragmentByTag("ImageViewDialog") as ImageViewDialog
        assertNotNull(dialog.requireView().findViewById<PhotoView>(R.id.scalableImage))
        dialog.requireView().findViewById<View>(R.id.shareButton).performClick()
        val shared = chosen()
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared file is named by document id and page index, 0 for the first page.
        assertEquals("${receipt["id"].asString}_0.jpg", shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        dialog.requireView().findViewById<View>(R.id.closeButton).performClick()
        view.layOut()
        // Closing removes the dialog from the fragment manager.
        assertTrue(view.supportFragmentManager.findFragmentByTag("ImageViewDialog") == null)
    }

    @Test
    fun eachTypeGetsItsInfoFragment() {
        // Each document is paired with the info fragment it must get and one value expected among
        // its rows. For OSAGO that value is dateTo shown as text, and the boarding pass shows
        // "Авиа" although the document holds no such field.
        val cases = listOf(
            doc(Passport, "fullName" to "Петров Иван") to (PassportInfoFragment::class.java to "Петров Иван"),
            doc(InternationalPassport, "documentNumber" to "75 123") to (InternationalPassportInfoFragment::class.java to "75 123"),
            doc(DrivingLicense, "category" to "B") to (DrivingLicenseInfoFragment::class.java to "B"),
            osago to (OsagoInfoFragment::class.java to "28.02.2021"),
            doc(PensionInsurance, "number" to "112-233") to (PensionInsuranceInfoFragment::class.java to "112-233"),
            doc(CashierOrder, "organization" to "Банк") to (CashierInfoFragment::class.java to "Банк"),
            doc(BoardingPass) to (SimpleDocumentInfoFragment::class.java to "Авиа"),
        )
        val unknown = doc(UnrecognizedDocument)
        userWithDocuments(unknown, *cases.map { it.first }.toTypedArray())

        for ((document, expected) in cases) {
            val view = viewDocument(document)
            assertEquals(expected.first, view.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
            assertTrue(infoValues(view).contains(expected.second))
        }
        val view = viewDocument(unknown)
        assertEquals(UnknownDocumentInfoFragment::class.java, view.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
        // An unrecognized document gets its own fragment with no info rows.
        assertEquals(emptyList<String>(), infoValues(view))
    }

    @Test
    fun typeChangeIsConfirmedSavedAndSynced() {
        val passport = doc(Passport, "fullName" to "Петров Иван", packs = listOf(PERSONAL))
        userWithDocuments(passport)
        val view = viewDocument(passport)
        view.layOut()
        val spinner = view.findViewById<Spinner>(R.id.document_type_spinner)

        // Choosing a type in the spinner asks for confirmation before anything is stored.
        spinner.setSelection(DocumentTypes.documentTypeNames.indexOf("ОСАГО"))
        view.layOut()
        // Cancelling leaves the stored type unchanged.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Passport, local().documents.single().documentTypeSystemName)

        spinner.setSelection(DocumentTypes.documentTypeNames.indexOf("Гарантийный талон"))
        view.layOut()
        // Confirming rebuilds the stored document as the new type's class while keeping its packs.
        clickDialog()
        val changed = local().documents.single()
        assertTrue(changed is WarrantyCardDocument)
        assertEquals(listOf(packId(PERSONAL)), changed.documentPackIds)
        assertEquals("Гарантийный талон", text(view, R.id.document_type_text_view))
        assertTrue(view.supportFragmentManager.findFragmentById(R.id.fragment_container) is SimpleDocumentInfoFragment)
        // The server is polled until it holds the new system name.
        waitFor { account.document(passport["id"].asString)["documentTypeSystemName"].asString == "WarrantyCard" }
    }

    @Test
    fun documentIsPutIntoPacksAndDeleted() {
        val ticket = doc(BoardingPass)
        userWithDocuments(ticket)
        val view = viewDocument(ticket)
        view.chooseDocumentPacksButtonClicked(view.window.decorView)
        val dialog = latestDialog as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        val done = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Two taps on the first pack check it and uncheck it again, leaving none chosen, which
        // must disable Done.
        repeat(2) { list.performItemClick(list.adapter.getView(0, null, list), 0, 0) }
        assertFalse("no pack chosen, no Done", done.isEnabled)
        // A third tap chooses the pack again so Done can be pressed.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        clickDialog()
        assertEquals(listOf(packId(PERSONAL)), local().documents.single().documentPackIds)
        // The header's list now shows the one pack.
        assertEquals(1, view.findViewById<RecyclerView>(R.id.document_packs_header_recycler_view).adapter!!.itemCount)
        syncNow()
        assertEquals(packId(PERSONAL), account.document(ticket["id"].asString)["documentPackIds"].asJsonArray.single().asString)

        view.deleteButtonClicked(view.window.decorView)
        clickDialog()
        assertTrue(view.isFinishing)
        // The deleted document no longer counts locally among the documents that are not deleted.
        assertEquals(emptyList<Any>(), local().notDeletedDocuments)
        syncNow()
        // Deleting keeps the record on the server and fills its dateTimeDeleted.
        assertFalse(account.document(ticket["id"].asString)["dateTimeDeleted"].isJsonNull)
    }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun documentIsSharedPrintedAndReminded() {
        userWithDocuments(osago)
        val view = viewDocument(osago)
        val root = view.window.decorView

        view.shareButtonClicked(root)
        val shared = chosen()
        // The first page is shared as a JPEG through a content Uri of the app's provider, named by
        // document id and page.
        assertEquals("image/jpeg", shared.type)
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.jalsatix.doki.provider", uri.authority)
        assertEquals("${osago["id"].asString}_0.jpg", uri.lastPathSegment)

        view.sharePdfClicked(root)
        // The PDF share finds no file here and reports file_not_found in a toast.
        assertEquals(view.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast())

        view.documentPrintButtonClicked(root)
        // The job name is the document name followed by " - print".
        assertEquals(listOf("Полис - print"), RecordingPrintManager.jobs)

        assertTrue(view.findViewById<View>(R.id.addReminderButton).visibility == View.VISIBLE)
        view.addReminderButtonClicked(root)
        val event = chosen()
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals(view.getString(R.string.osago_remind_message), event.getStringExtra(CalendarContract.Events.TITLE))
        assertTrue(event.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false))
        // The reminder is an all-day event that starts one month before dateTo: 28.02.2021 gives
        // 28.01.2021.
        assertEquals(date("28.01.2021"), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        // The description includes the document's shortId.
        assertTrue(event.getStringExtra(CalendarContract.Events.DESCRIPTION)!!.contains(osago["shortId"].asString))
    }

    @Test
    fun aDocumentWithoutAFileHasNothingToShare() {
        val ticket = doc(BoardingPass)
        // With files = false the share finds no file, so it shows file_not_found and starts
        // nothing.
        userWithDocuments(ticket, files = false)
        val view = viewDocument(ticket)
        view.shareButtonClicked(view.window.decorView)
        assertEquals(view.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }

    @Test
    fun theOpenPageIsTheDocumentsOwnAndStaysOpenOnRotation() {
        val ticket = doc(BoardingPass, "id" to "ticket-1")
        // The second id begins with the first, so a count of one page for ticket-1 shows that only
        // its own files are counted.
        userWithDocuments(ticket, doc(BoardingPass, "id" to "ticket-12"))
        val screen = Robolectric.buildActivity(ViewDocumentActivity::class.java, Intent().putExtra("documentId", "ticket-1")).setup()
        assertEquals("1", text(screen.get(), R.id.pages_count_text_view))
        screen.get().findViewById<View>(R.id.imagePager).layOut()
        screen.get().findViewById<ViewPager>(R.id.imagePager).getChildAt(0).performClick()
        // recreate rebuilds the activity as a rotation would; the dialog must come back showing
        // ticket-1's first page.
        screen.recreate()
        val dialog = screen.get().supportFragmentManager.findFragmentByTag("ImageViewDialog") as ImageViewDialog
        assertEquals("ticket-1_0.jpg", dialog.imageFile.name)
    }
}
