/*
 * Robolectric tests of document packs and of the screens that browse documents, using
 * DocumentsTestBase's user, backend and dialog helpers. Each test seeds a user's documents, opens
 * a screen, and clicks cards, icons and dialog buttons. It then checks local storage and, after
 * syncNow, the backend's copy of packs and documents. tripWithDocuments and
 * assertLeftTheDeletedPack work as a pair. The first builds a synced pack holding two documents,
 * and the second checks where deleting that pack left each document on both sides. Screens a click
 * starts are read back with started() and, where needed, launched from that intent.
 */
package com.jalsatix.doki

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.BoardingPass
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Passport
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.PensionInsurance
import com.jalsatix.doki.entities.others.DocumentTypes.Companion.Receipt
import com.jalsatix.doki.ui.activity.documents.DocumentPacksActivity
import com.jalsatix.doki.ui.activity.documents.PackDocumentsActivity
import com.jalsatix.doki.ui.activity.documents.PersonalPackTypesActivity
import com.jalsatix.doki.ui.activity.documents.TypeDocumentsActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.GridItemDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PacksTest : DocumentsTestBase() {
    /**
     * Property initialisers run for every test instance JUnit creates, so each test gets its own
     * documents.
     */
    private val passport = doc(Passport, packs = listOf(PERSONAL))
    private val snils = doc(PensionInsurance, packs = listOf(PERSONAL))
    /**
     * Given no packs, so the personal pack's count leaves it out.
     */
    private val ticket = doc(BoardingPass, "documentName" to "Рейс")

    /**
     * Declared non-null, so a test fails right here when the click started no screen.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Opens the add-pack dialog, types the name into its only text field and confirms. Whether a
     * pack was actually added is left to the caller to check.
     */
    private fun createPack(packs: DocumentPacksActivity, name: String) {
        packs.findViewById<View>(R.id.addDocumentPackButton).performClick()
        latestDialog.window!!.decorView.find(EditText::class.java)!!.setText(name)
        clickDialog()
    }

    /**
     * Goes through every row position and returns the card whose name label equals name. single
     * fails the test when there is no such card, or more than one.
     */
    private fun card(packs: DocumentPacksActivity, name: String) =
        packs.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
            (0 until list.adapter!!.itemCount).map { list.item(it) }
                .single { it.findViewById<TextView>(R.id.document_pack_name_textview).text == name }
        }

    /** A pack "Поездка" with a document only in it and one also in the personal pack, synced. */
    private fun tripWithDocuments(): Pair<JsonObject, JsonObject> {
        userWithDocuments(ticket)
        createPack(launch<DocumentPacksActivity>(), "Поездка")
        // Syncs the new pack to the backend before the two documents that name it are seeded.
        syncNow()
        val onlyHere = doc(BoardingPass, packs = listOf("Поездка"))
        val alsoPersonal = doc(BoardingPass, packs = listOf("Поездка", PERSONAL))
        // One boarding pass is only in the trip pack, and the other is also in the personal pack.
        // Deleting the trip pack should move the first to OTHER and leave the second in the
        // personal pack alone.
        seed(onlyHere, alsoPersonal)
        return onlyHere to alsoPersonal
    }

    /** After a sync, the app and the backend both keep the documents where the deletion put them. */
    private fun assertLeftTheDeletedPack(onlyHere: JsonObject, alsoPersonal: JsonObject) {
        // Each document must sit in exactly the expected single pack, both in local storage and on
        // the backend account.
        for ((doc, pack) in listOf(onlyHere to OTHER, alsoPersonal to PERSONAL)) {
            val id = doc["id"].asString
            assertEquals(listOf(packId(pack)), local().documents.single { it.id == id }.documentPackIds)
            assertEquals(listOf(packId(pack)), account.document(id)["documentPackIds"].asJsonArray.map { it.asString })
        }
    }

    @Test
    fun packListShowsCountsAndTutorialAndOpensThePersonalPack() {
        userWithDocuments(passport, snils, ticket)
        val packs = launch<DocumentPacksActivity>()
        // Lays out the screen so that measured heights and isShown reflect real positions.
        packs.layOut()
        val list = packs.findViewById<RecyclerView>(R.id.recycler_view)
        // Of the user's packs, only the personal pack gets a card.
        assertEquals("the other pack is not listed", 1, list.adapter!!.itemCount)
        val card = card(packs, PERSONAL)
        assertEquals("документов: 2", card.findViewById<TextView>(R.id.pack_documents_count_textview).text)
        // The personal pack's card shows neither a delete icon nor the active label.
        assertFalse(card.findViewById<ImageView>(R.id.delete_image_view).isShown)
        assertFalse(card.findViewById<TextView>(R.id.pack_active_textview).isShown)

        val tutorial = packs.findViewById<TextView>(R.id.tutorialTV)
        // The height from the first layout, kept to compare against after the tutorial is opened
        // again.
        val height = tutorial.measuredHeight
        assertTrue(height > 0)
        packs.findViewById<TextView>(R.id.showHideBtn).performClick()
        // Advances the main looper by 600 ms so the collapse can finish before the next layout.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        packs.layOut()
        // Collapsed, the tutorial has zero height and the button offers to show more. Expanded
        // again, it gets back its exact first height.
        assertEquals(0, tutorial.height)
        assertEquals(packs.getString(R.string.more_about_packets), packs.findViewById<TextView>(R.id.showHideBtn).text)
        packs.findViewById<TextView>(R.id.showHideBtn).performClick()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        packs.layOut()
        assertEquals(height, tutorial.height)
        assertEquals(packs.getString(R.string.hide_action), packs.findViewById<TextView>(R.id.showHideBtn).text)

        // The personal pack's card opens the types screen, not the pack screen, and passes the
        // pack id.
        card.findViewById<View>(R.id.card_view).performClick()
        val opened = started()
        assertEquals(PersonalPackTypesActivity::class.java.name, opened.component!!.className)
        assertEquals(packId(PERSONAL), opened.getStringExtra("documentPackId"))
    }

    @Test
    fun packsAreCreatedRenamedStarredAndDeleted() {
        userWithDocuments(ticket)
        val packs = launch<DocumentPacksActivity>()
        // A blank name and the personal pack's name are both refused, so the count stays at the
        // user's starting two.
        createPack(packs, " ")
        createPack(packs, PERSONAL)
        assertEquals("an empty or taken name adds no pack", 2, local().documentPacks.size)
        // Only the last refusal's error is checked: the name the personal pack already uses.
        assertEquals("Пакет с таким именем уже существует",
            latestDialog.window!!.decorView.find(EditText::class.java)!!.error)
        assertTrue("the dialog stays to show it", latestDialog.isShowing)

        createPack(packs, "Поездка")
        assertTrue(local().notDeletedDocumentPacks.any { it.name == "Поездка" })
        // A pack the user made opens PackDocumentsActivity.
        card(packs, "Поездка").findViewById<View>(R.id.card_view).performClick()
        assertEquals(PackDocumentsActivity::class.java.name, started().component!!.className)

        card(packs, "Поездка").findViewById<View>(R.id.edit_query_image_view).performClick()
        latestDialog.findViewById<TextInputEditText>(R.id.packNameEditText).setText("Отпуск")
        latestDialog.findViewById<View>(R.id.saveBtn).performClick()
        val renamed = local().documentPacks.single { it.name == "Отпуск" }
        // Saving the new name stamps the pack with the storage's highest field version.
        assertEquals(local().calculateMaxFieldVersion(), renamed.fieldsDataVersion)

        // The star icon toggles. The first press, once confirmed, makes the pack active, which
        // shows on its card and reaches the backend through sync. A second confirmed press turns
        // it off again.
        card(packs, "Отпуск").findViewById<View>(R.id.set_active_image_view).performClick()
        clickDialog()
        assertTrue(local().activeDocumentPack.id == renamed.id)
        assertTrue(card(packs, "Отпуск").findViewById<TextView>(R.id.pack_active_textview).isShown)
        syncNow()
        assertTrue(serverPack("Отпуск")["isActive"].asBoolean)

        card(packs, "Отпуск").findViewById<View>(R.id.set_active_image_view).performClick()
        clickDialog()
        assertFalse(local().documentPacks.single { it.id == renamed.id }.isActive)

        // Deleting only stamps a deletion time on the local pack. The list drops back to the
        // personal pack's single card, and after the sync the backend's copy carries the time as
        // well.
        card(packs, "Отпуск").findViewById<View>(R.id.delete_image_view).performClick()
        clickDialog()
        assertNotNull(local().documentPacks.single { it.id == renamed.id }.dateTimeDeletedUnix)
        assertEquals(1, packs.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        syncNow()
        assertFalse(serverPack("Отпуск")["dateTimeDeletedUnix"].isJsonNull)
    }

    @Test
    fun packScreenShowsItsDocumentsRenamesAndDeletesThePack() {
        val (onlyHere, alsoPersonal) = tripWithDocuments()

        // The pack screen is told which pack to show through the documentPackId extra.
        val pack = launch<PackDocumentsActivity>(Intent().putExtra("documentPackId", packId("Поездка")))
        val grid = pack.findViewById<RecyclerView>(R.id.recycler_view)
        // Just the two documents seeded into the trip pack.
        assertEquals(2, grid.adapter!!.itemCount)
        assertTrue(grid.getItemDecorationAt(0) is GridItemDecoration)
        // The first document's tile opens the document viewer.
        grid.item(0).performClick()
        assertEquals(ViewDocumentActivity::class.java.name, started().component!!.className)

        // Each bad name keeps the dialog open and sets an error on its field. An empty name and
        // the personal pack's name are tried in turn, each with its own message.
        for ((name, error) in listOf("" to "Поле не может быть пустым", PERSONAL to "Пакет с таким именем уже существует")) {
            pack.editButtonClicked(grid)
            val field = latestDialog.window!!.decorView.find(EditText::class.java)!!
            field.setText(name)
            clickDialog()
            assertEquals(error, field.error)
        }
        pack.editButtonClicked(grid)
        latestDialog.window!!.decorView.find(EditText::class.java)!!.setText("Отпуск")
        clickDialog()
        // The rename changes the existing pack in place rather than adding a new one.
        assertEquals("Отпуск", local().documentPacks.single { it.id == packId("Поездка") }.name)

        pack.deleteButtonClicked(grid)
        clickDialog()
        // A confirmed delete closes the pack screen.
        assertTrue(pack.isFinishing)
        syncNow()
        assertFalse(serverPack("Отпуск")["dateTimeDeletedUnix"].isJsonNull)
        // Deleting from the pack's own screen must end just as deleting from the list does.
        assertLeftTheDeletedPack(onlyHere, alsoPersonal)
    }

    @Test
    fun deletingAPackFromTheListKeepsItsDocumentsInTheirOtherPacksAfterTheSync() {
        val (onlyHere, alsoPersonal) = tripWithDocuments()
        val packs = launch<DocumentPacksActivity>()
        // The same deletion, started from the list's card instead of the pack screen.
        card(packs, "Поездка").findViewById<View>(R.id.delete_image_view).performClick()
        clickDialog()
        syncNow()
        assertLeftTheDeletedPack(onlyHere, alsoPersonal)
    }

    @Test
    fun sharingAPackSendsItsFilesThroughTheFileProvider() {
        userWithDocuments(passport, snils)
        val packs = launch<DocumentPacksActivity>()
        card(packs, PERSONAL).findViewById<View>(R.id.document_pack_share_button).performClick()

        // The app shows a chooser wrapping the actual share intent.
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals("image/*", share.type)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // One file per document, named by its id with _0 appended, so both personal-pack documents
        // are shared and the ticket is not.
        assertEquals(setOf("${passport["id"].asString}_0.jpg", "${snils["id"].asString}_0.jpg"),
            uris.map { it.lastPathSegment }.toSet())
        // Content URIs under the app's provider authority. This is why freshProcess clears
        // FileProvider's cache between tests.
        assertTrue(uris.all { it.scheme == "content" && it.authority == "com.jalsatix.doki.provider" })
    }

    @Test
    fun recreatedTabsShowWhatTheNextSyncBrings() {
        userWithDocuments(ticket)
        val all = Robolectric.buildActivity(AllDocumentsActivity::class.java).setup()
        // Recreated before the passport is seeded, so a count of two shows that the recreated tabs
        // still pick up new documents.
        all.recreate()
        seed(passport)
        assertEquals(2, all.get().findViewById<RecyclerView>(R.id.lastDocsRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun documentsAreBrowsedByPackTypeAndTabs() {
        val receipt = doc(Receipt, "items" to emptyList<Any>(), "receiptStatusDisplayName" to "")
        userWithDocuments(passport, snils, ticket, receipt)

        val types = launch<PersonalPackTypesActivity>(Intent().putExtra("documentPackId", packId(PERSONAL)))
        val grid = types.findViewById<RecyclerView>(R.id.typesRecyclerView)
        // Type cards follow the order of privateDocumentTypeSystemNames, so the passport card is
        // found by its index there.
        val passportCard = grid.item(local().privateDocumentTypeSystemNames.indexOf(Passport))
        assertEquals("1", passportCard.findViewById<TextView>(R.id.document_type_count_textview).text)
        passportCard.performClick()
        val byType = started()
        assertEquals(Passport, byType.getStringExtra("documentTypeId"))
        // The type screen is launched from the very intent the card started.
        val typeDocs = launch<TypeDocumentsActivity>(byType).findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, typeDocs.adapter!!.itemCount)
        typeDocs.item(0).performClick()
        val view = started()
        assertEquals(ViewDocumentActivity::class.java.name, view.component!!.className)
        assertEquals(passport["id"].asString, view.getStringExtra("documentId"))

        val all = launch<AllDocumentsActivity>()
        all.layOut()
        // The recent tab lists all four documents, the receipt included.
        assertEquals(4, all.findViewById<RecyclerView>(R.id.lastDocsRecyclerView).adapter!!.itemCount)
        // Switches to the second tab and lays out again, so its folder list has rows to read.
        all.findViewById<ViewPager>(R.id.docsViewPager).currentItem = 1
        all.layOut()
        val folders = all.findViewById<RecyclerView>(R.id.recyclerView)
        // Folders follow the order of documentTypeSystemNames, so the receipt folder is found by
        // its index there.
        val receiptFolder = folders.item(local().documentTypeSystemNames.indexOf(Receipt))
        assertEquals("the unread receipt is counted", View.VISIBLE,
            receiptFolder.findViewById<View>(R.id.document_type_unread_count_textview).visibility)
        receiptFolder.performClick()
        val receipts = started()
        assertEquals(Receipt, receipts.getStringExtra("documentTypeId"))
        val receiptDocs = launch<TypeDocumentsActivity>(receipts).findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, receiptDocs.adapter!!.itemCount)

        // In a list four rows high, rows scrolled off one by one come back for other types (the
        // boarding passes' row comes back for OSAGO): an empty type's row opens nothing.
        val rows = 4 * folders.getChildAt(0).height
        // Height of four rows, taken from the first row. Five one-row scrolls push earlier rows
        // off the top, so their views get rebound to other types.
        folders.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rows, View.MeasureSpec.EXACTLY))
        folders.layout(0, 0, 1080, rows)
        repeat(5) { folders.scrollBy(0, rows / 4) }
        (0 until folders.childCount).map { folders.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.document_type_count_textview).text == "Документов: 0" }
            .forEach { it.performClick() }
        // Clicking every visible empty type's row must start no screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
