/*
 * Robolectric tests of editing documents. Each test opens the editor from a document screen, types
 * into its fields, saves, hands the result back and checks the local copy, the screen and the
 * server. openEditor, save and returned must run in that order, because returned answers the
 * request that openEditor recorded with the result the save produced. Passports are checked in
 * depth, then passport-like types, receipts and cashier orders, and last the types that only take
 * a name. Edits reach the server through sync, so server checks wait with waitFor or synced.
 */
package com.jalsatix.doki

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.BoardingPass
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.CashierOrder
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.DrivingLicense
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.InternationalPassport
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.LoyalCard
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.MedicalPolicy
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.MedicalPrescription
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Osago
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Passport
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.PensionInsurance
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.RailwayTicket
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Receipt
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.SalesReceipt
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.UnrecognizedDocument
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.WarrantyCard
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.view.document.EditDocumentActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.BaseDocumentFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.BoardingPassFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.LoyalcardFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.MedicalPolicyFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.MedicalPrescriptionFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.RailwayTicketFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.SalesReceiptFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.UnknownDocumentFragment
import com.jalsatix.doki.ui.activity.view.document.fragmetns.edit.WarrantyCardFragment
import com.jalsatix.doki.ui.dialogs.DocumentFilledThanksDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentEditTest : DocumentsTestBase() {
    private lateinit var view: ViewDocumentActivity
    private lateinit var edit: EditDocumentActivity
    private lateinit var request: Intent

    /**
     * Looked up afresh each time, so after openEditor runs again it is the new editor's fragment.
     */
    private val fragment get() = edit.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseDocumentFragment

    /** Opens the document's editor from its screen's edit button, for result. */
    private fun openEditor(doc: JsonObject, screen: ViewDocumentActivity = viewDocument(doc)) {
        view = screen
        view.editDocumentButtonClicked(view.window.decorView)
        // The editor is launched from the recorded for-result Intent, and request is kept so
        // returned can answer that same request.
        request = shadowOf(view).nextStartedActivityForResult.intent
        edit = launch(request)
    }

    /**
     * Always targets the current editor's fragment, so it must follow openEditor.
     */
    private fun type(id: Int, text: String) = fragment.requireView().findViewById<EditText>(id).setText(text)

    private fun save() = fragment.requireView().findViewById<View>(R.id.saveButton).performClick()

    /** The editor's result, handed back to the document screen as Android does. */
    private fun returned(): LoadedDocument {
        // Only a finished editor with RESULT_OK has a result to pass on; the document screen then
        // receives it, so its title can be checked against the returned document.
        assertTrue(edit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        shadowOf(view).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The document comes back as a Serializable extra under "DATA".
        return shadowOf(edit).resultIntent.getSerializableExtra("DATA") as LoadedDocument
    }

    /**
     * The drawable resource the face was made from; the passport test expects the sad one while a
     * field is empty and the smiling one once all are filled.
     */
    private fun face() = shadowOf(edit.findViewById<ImageView>(R.id.babyImageView).drawable).createdFromResId

    /**
     * The server's JSON copy of the document, looked up by the same id as the local one.
     */
    private fun server(doc: JsonObject) = account.document(doc["id"].asString)

    /** Waits until the server holds the edit and the app has taken the sync's answer. */
    private fun synced(onServer: () -> Boolean) {
        // The loop tests call this before opening the next editor, so one document's sync has
        // ended before the next edit starts.
        waitFor(done = onServer)
        waitFor { !SyncServerAdapter.isSyncNow }
    }

    /**
     * id is a text field or, when text is null, a button that is clicked instead. key names the
     * server's JSON field and value is what it must hold, the typed text by default. Dates pass
     * date(...) because the server keeps the converted value, not the typed text.
     */
    private class Edit(val id: Int, val text: String?, val key: String, val value: Any? = text)

    @Test
    fun passportIsEditedLiveValidatedSavedAndReturned() {
        /**
         * dateOfIssue is left out; it is the empty field that the help message and the sad face
         * are about.
         */
        val passport = doc(Passport, "series" to "45 10", "number" to "123456", "address" to "Москва",
            "fullName" to "Петров Иван Иванович", "isMale" to true, "dateOfBirth" to date("02.03.1990"),
            "issuingAuthority" to "ОВД", packs = listOf(PERSONAL))
        userWithDocuments(passport)
        val screen = viewDocument(passport)
        assertTrue(screen.findViewById<View>(R.id.helpMessageLayout).isShown)
        /**
         * The info button also opens the editor, checked here only through the Intent it starts.
         */
        screen.showInfoButtonClicked(screen.window.decorView)
        assertEquals(EditDocumentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        openEditor(passport, screen)
        assertEquals(R.drawable.ic_baby_sad, face())

        type(R.id.documentDateOfIssueEditText, "15.04.2010")
        val live = fragment.document as PassportDocument
        /**
         * The fragment's document follows the typing before any save; waitFor allows for the
         * update arriving later.
         */
        waitFor { live.dateOfIssue == date("15.04.2010") }
        assertEquals("the last empty field is filled", R.drawable.ic_boby_smiling, face())

        type(R.id.documentFullNameEditText, "Петрова Анна Ивановна")
        fragment.requireView().findViewById<View>(R.id.female_radio_button).performClick()
        /**
         * 31 February doesn't exist, so save must refuse this date.
         */
        type(R.id.documentDateOfBirthEditText, "31.02.1990")
        save()
        assertEquals(edit.getString(R.string.incorrect_date),
            fragment.requireView().findViewById<EditText>(R.id.documentDateOfBirthEditText).error)
        assertFalse("an invalid date is refused", edit.isFinishing)

        /**
         * Recorded before the valid save, so the test can see the save raise the version to the
         * new local maximum.
         */
        val version = local().calculateMaxFieldVersion()
        type(R.id.documentDateOfBirthEditText, "02.03.1991")
        save()
        /**
         * A save with every field filled opens the thanks dialog, which is closed before the
         * result is read.
         */
        val thanks = latestDialog as DocumentFilledThanksDialog
        val saved = local().documents.single() as PassportDocument
        assertTrue(saved.fieldsDataVersion > version && saved.fieldsDataVersion == local().calculateMaxFieldVersion())
        /**
         * Clicking the female radio button is what makes isMale false.
         */
        assertEquals(listOf("Петрова Анна Ивановна", false, date("02.03.1991"), date("15.04.2010")),
            listOf(saved.fullName, saved.isMale, saved.dateOfBirth, saved.dateOfIssue))
        thanks.findViewById<View>(R.id.closeButton).performClick()

        val result = returned()
        /**
         * The document screen's title now matches the returned document's display name.
         */
        assertEquals(result.documentDisplayName(), view.findViewById<TextView>(R.id.title_text_view).text.toString())
        assertTrue(result.documentDisplayName().contains("Петрова"))
        /**
         * Sync is asynchronous, so the server is polled until the new name arrives.
         */
        waitFor { server(passport)["fullName"].asString == "Петрова Анна Ивановна" }
        assertEquals(date("15.04.2010"), server(passport)["dateOfIssue"].asLong)
    }

    @Test
    fun passportLikeDocumentsSaveTheirFieldsAndGender() {
        // Each case pairs a fresh document with its edits. A null text clicks a radio button, with
        // false expected for female and true for male.
        val cases = listOf(
            doc(InternationalPassport) to listOf(
                Edit(R.id.documentFullNameEditText, "Petrova Anna", "fullName"),
                Edit(R.id.documentDocumentNumberEditText, "75 1234567", "documentNumber"),
                Edit(R.id.documentExpirationDateEditText, "01.02.2030", "expirationDate", date("01.02.2030")),
                Edit(R.id.female_radio_button, null, "isMale", false)),
            doc(DrivingLicense) to listOf(
                Edit(R.id.documentCategoryEditText, "B, C", "category"),
                Edit(R.id.documentNumberEditText, "77 00 123456", "number"),
                Edit(R.id.documentDateOfIssueEditText, "05.06.2019", "dateOfIssue", date("05.06.2019"))),
            doc(PensionInsurance) to listOf(
                Edit(R.id.documentNumberEditText, "112-233-445 95", "number"),
                Edit(R.id.documentDateOfBirthEditText, "01.01.1990", "dateOfBirth", date("01.01.1990")),
                Edit(R.id.male_radio_button, null, "isMale", true)),
            doc(Osago) to listOf(
                Edit(R.id.documentHolderNameEditText, "Петров", "holderName"),
                Edit(R.id.documentDateToEditText, "01.03.2021", "dateTo", date("01.03.2021"))))
        // All the documents belong to one user from the start and are edited in turn.
        userWithDocuments(*cases.map { it.first }.toTypedArray())

        for ((doc, edits) in cases) {
            openEditor(doc)
            for (edit in edits)
                // Text fields are typed into; the gender buttons are clicked.
                if (edit.text != null) type(edit.id, edit.text) else fragment.requireView().findViewById<View>(edit.id).performClick()
            save()
            returned()
            // Gson().toJsonTree turns each expected String, Boolean or number into a
            // JsonPrimitive, so it compares equal to the server's field when that field holds the
            // same value.
            synced { edits.all { server(doc)[it.key] == Gson().toJsonTree(it.value) } }
        }
    }

    @Test
    fun receiptsAndCashierOrdersKeepAndSaveTheirFields() {
        // fn, fpd and kktSerialNumber are never typed, so they check that a save keeps the fields
        // the user didn't touch.
        val receipt = doc(Receipt, "sumRub" to "80", "sellerName" to "Пекарня", "fn" to "9280440300",
            "fpd" to "123456789", "kktSerialNumber" to "00106", "items" to emptyList<Any>(), "receiptStatusDisplayName" to "")
        val order = doc(CashierOrder, "organization" to "Банк")
        userWithDocuments(receipt, order)

        openEditor(receipt)
        assertEquals("9280440300", fragment.requireView().findViewById<EditText>(R.id.documentFnEditText).text.toString())
        // A sum written in words is not a number, so save shows the sum error instead of saving.
        type(R.id.documentSumRubEditText, "восемьдесят")
        save()
        assertEquals("Сумма должна быть числом!", fragment.requireView().findViewById<EditText>(R.id.documentSumRubEditText).error)
        // The comma form is accepted and stored with a dot: "95,50" becomes "95.50".
        type(R.id.documentSumRubEditText, "95,50")
        type(R.id.documentSellerNameEditText, "Булочная")
        save()
        returned()
        // Picked by id, because the user also owns the cashier order.
        val saved = local().documents.single { it.id == receipt["id"].asString } as ReceiptDocument
        assertEquals(listOf("95.50", "Булочная", "9280440300", "123456789", "00106"),
            listOf(saved.sumRub, saved.sellerName, saved.fn, saved.fpd, saved.kktSerialNumber))
        synced { server(receipt)["sellerName"].asString == "Булочная" }
        assertEquals("00106", server(receipt)["kktSerialNumber"].asString)

        openEditor(order)
        // Typed as text, stored on the server as the number 1500.5.
        type(R.id.documentAmountEditText, "1500.50")
        type(R.id.documentSubjectEditText, "Оплата")
        save()
        returned()
        // Before sync the field may be missing or JSON null. asString would throw on a JsonNull,
        // so both cases become null and the wait goes on.
        waitFor { server(order)["subject"]?.takeUnless { it.isJsonNull }?.asString == "Оплата" }
        assertEquals(1500.50, server(order)["amount"].asDouble, 0.0)
        // organization was only in the stored document and survives the edit.
        assertEquals("Банк", server(order)["organization"].asString)
    }

    @Test
    fun nameOnlyTypesSaveTheUsersName() {
        // Each type is paired with the edit fragment it must open; the map builds one document per
        // type and keeps the class.
        val cases = listOf(BoardingPass to BoardingPassFragment::class.java, LoyalCard to LoyalcardFragment::class.java,
            MedicalPolicy to MedicalPolicyFragment::class.java, MedicalPrescription to MedicalPrescriptionFragment::class.java,
            RailwayTicket to RailwayTicketFragment::class.java, SalesReceipt to SalesReceiptFragment::class.java,
            WarrantyCard to WarrantyCardFragment::class.java, UnrecognizedDocument to UnknownDocumentFragment::class.java)
            .map { (type, fragment) -> doc(type) to fragment }
        userWithDocuments(*cases.map { it.first }.toTypedArray())

        for ((doc, fragmentClass) in cases) {
            openEditor(doc)
            assertEquals(fragmentClass, fragment.javaClass)
            // The name includes the type's system name, so each document gets a different name.
            val name = "Мой ${doc["documentTypeSystemName"].asString}"
            type(R.id.documentNameEditText, name)
            // Save is pressed only after the fragment has noticed the name change.
            waitFor { fragment.wasNameChanges }
            save()
            assertEquals(name, returned().documentDisplayName())
            assertEquals(name, view.findViewById<TextView>(R.id.title_text_view).text.toString())
            // Once synced, the server marks the document as changed by the user and holds the new
            // name.
            synced { server(doc)["isChangedByUser"].asBoolean }
            assertEquals(name, server(doc)["documentName"].asString)
        }
    }
}
