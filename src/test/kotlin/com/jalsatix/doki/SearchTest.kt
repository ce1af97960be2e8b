/*
 * Robolectric tests of document search, with Seeded putting documents and history records on a
 * user's server account and syncing them to the app first. The tests cover text search from the
 * bottom bar and from the home search field, voice input, the filter panel, and the date, range,
 * pack and type filters. Results are compared as sets of document ids from the results adapter,
 * and waitFor polls for them because filtering runs asynchronously after each change.
 */
package com.jalsatix.doki

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentsCardRecyclerViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Documents and history records put on a user's account at the backend replacement and brought to the app by a sync. */
object Seeded {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    const val DAY = 24 * 60 * 60 * 1000L
    /**
     * An 8×8 RGB image encoded as JPEG once, whose bytes serve as the image of every seeded
     * document.
     */
    private val jpeg: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /**
     * Builds the server JSON of a document; the id also serves as short id and in the name, so
     * "r1" gives "Документ r1".
     */
    fun document(id: String, type: String = "UnrecognizedDocument", created: Long = System.currentTimeMillis(),
                 packIds: List<String> = listOf(), background: Boolean = false) = JsonObject().apply {
        addProperty("id", id)
        addProperty("shortId", id)
        addProperty("documentTypeSystemName", type)
        addProperty("documentTypeDisplayName", type)
        addProperty("dateTimeCreatedUtc", created)
        addProperty("documentName", "Документ $id")
        addProperty("isWasRead", false)
        // The pack ids become a JSON array; an empty list leaves the document in no pack.
        add("documentPackIds", JsonArray().also { a -> packIds.forEach { a.add(it) } })
        addProperty("dateTimeLastViewed", -1L)
        addProperty("reminderAvailable", true)
        addProperty("imageDataVersion", 1)
        addProperty("filledAutomatically", true)
        addProperty("isChangedByUser", false)
        addProperty("isBackground", background)
    }

    /**
     * A receipt is a document of type "Receipt" with a sum, an organization, no items and an empty
     * status name.
     */
    fun receipt(id: String, sum: String, organization: String, created: Long = System.currentTimeMillis(),
                packIds: List<String> = listOf()) = document(id, "Receipt", created, packIds).apply {
        addProperty("sumRub", sum)
        addProperty("organization", organization)
        add("items", JsonArray())
        addProperty("receiptStatusDisplayName", "")
    }

    /**
     * A history record tied to one document, listed both as documentId and as the only entry of
     * documentIdList.
     */
    fun record(id: String, documentId: String, type: String, text: String, reminder: Boolean = false) = JsonObject().apply {
        addProperty("id", id)
        addProperty("documentId", documentId)
        addProperty("text", text)
        addProperty("type", type)
        addProperty("hasBeenRead", false)
        addProperty("reminderAvailable", reminder)
        addProperty("fieldsDataVersion", 1)
        addProperty("dateTimeCreatedUtc", System.currentTimeMillis())
        // Only a record with a reminder gets reminder text, formed as "Напоминание: " followed by
        // its text.
        addProperty("reminderAvailableText", if (reminder) "Напоминание: $text" else "")
        add("documentIdList", JsonArray().also { it.add(documentId) })
    }

    /** The id of the account's personal ("Личные документы") or other pack. */
    fun packId(phone: String, personal: Boolean): String = Backend.server.accountByPhone(phone).packs()
        .first { it.get(if (personal) "isPersonal" else "isOther").asBoolean }.get("id").asString

    /** Puts the items on the account, each document with its image, and syncs through LoadingActivity. */
    fun sync(phone: String, documents: List<JsonObject>, records: List<JsonObject> = listOf()) {
        val account = Backend.server.accountByPhone(phone)
        // Each document gets an image file named after its id, for example "r1_0.jpg".
        documents.forEach { account.putDocument(it, it.get("id").asString + "_0.jpg", jpeg) }
        records.forEach { account.putHistoryRecord(it) }
        // Running the loading screen performs the sync and must end on the summary screen.
        Robolectric.buildActivity(LoadingActivity::class.java).setup()
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        // The screens' own syncs queued meanwhile end before the test goes on.
        val settled = System.currentTimeMillis() + 1000
        // Both conditions must hold: at least one second has passed and no sync is running.
        waitFor { System.currentTimeMillis() > settled && !SyncServerAdapter.isSyncNow }
    }

    /** Creates a pack as the packs screen does, in the local book; the next sync takes it to the server. */
    fun pack(name: String): String {
        val local = LocalStorageData()
        val pack = DocumentPack(UUID.randomUUID().toString(), name, System.currentTimeMillis())
        // The new pack's version is one above the largest in the book, for example 6 when the
        // largest is 5.
        pack.fieldsDataVersion = local.calculateMaxFieldVersion() + 1
        local.documentPacks.add(pack)
        // Saving the book persists the new pack.
        local.SaveToBook()
        return pack.id
    }

    /** The home screen: Firebase gets its settings and registrars from the app's own manifest and values. */
    fun homeScreen(): SummaryActivity = launch()

    /** A signed-in user whose account holds [documents] and [records], synced to the app. */
    fun user(documents: (phone: String) -> List<JsonObject>, records: List<JsonObject> = listOf()): String {
        // A new phone for every user keeps accounts from different tests apart.
        val phone = Backend.newPhone()
        signedInUser(phone)
        // The documents are built from the phone, so they can refer to that account's own packs.
        sync(phone, documents(phone), records)
        return phone
    }
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun newProcess() = freshProcess()

    /**
     * Returns the count line exactly as shown, including its wording.
     */
    private fun SearchActivity.count() = findViewById<TextView>(R.id.documents_count_text_view).text.toString()
    /**
     * The ids of the documents the results adapter holds; as a set, their order does not count.
     */
    private fun SearchActivity.found() = (findViewById<RecyclerView>(R.id.recycler_view).adapter as DocumentsCardRecyclerViewAdapter)
        .documents.map { it.document!!.id }.toSet()

    /**
     * Waits until the results are exactly the given ids, no more and no fewer.
     */
    private fun SearchActivity.waitFound(vararg ids: String) = waitFor { found() == ids.toSet() }

    private fun typeInto(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Returns the end icon inside the given text input layout.
     */
    private fun endIcon(activity: Activity, layout: Int) =
        activity.findViewById<View>(layout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon)

    /**
     * Bottom-bar search must list all documents, narrow them by text, show and hide the filter
     * panel, and open a chosen result.
     */
    @Test
    fun bottomBarSearchFindsByTextShowsFiltersAndOpensAResult() {
        Seeded.user({ listOf(Seeded.receipt("r1", "250", "ООО Ромашка"), Seeded.receipt("r2", "100", "ИП Лютик"), Seeded.document("u1")) })
        val summary = Seeded.homeScreen()
        summary.findViewById<View>(R.id.bottom_app_bar_search_image_button).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(summary).nextStartedActivity).setup().get()
        assertEquals("Найдено документов: 3", search.count())
        val results = search.findViewById<RecyclerView>(R.id.recycler_view)
        // Results are shown in a grid of two columns with one item decoration.
        assertEquals(2, (results.layoutManager as GridLayoutManager).spanCount)
        assertEquals(1, results.itemDecorationCount)

        // The lowercase query "ромашка" finds the receipt from "ООО Ромашка".
        typeInto(search, R.id.documentsSearchEdittext, "ромашка")
        search.waitFound("r1")
        assertEquals("Найдено документов: 1", search.count())
        typeInto(search, R.id.documentsSearchEdittext, "нет такого")
        waitFor { search.count() == "Нет найденных документов" }
        // An empty query brings back all three documents.
        typeInto(search, R.id.documentsSearchEdittext, "")
        search.waitFound("r1", "r2", "u1")

        search.findViewById<View>(R.id.filtersButton).performClick()
        // Idling 600 ms lets the panel animation run; while the panel is open, the results are
        // shifted down.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertTrue(results.translationY > 0)
        search.findViewById<View>(R.id.closeFiltersButton).performClick()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(0f, results.translationY)

        typeInto(search, R.id.documentsSearchEdittext, "лютик")
        search.waitFound("r2")
        // Measuring and laying out the list creates view holders, without which the first result
        // would not exist to click.
        results.measure(1000, 1000)
        results.layout(0, 0, 1000, 1000)
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val open = shadowOf(search).nextStartedActivity
        assertEquals(ViewDocumentActivity::class.java.name, open.component!!.className)
        assertEquals("r2", open.getStringExtra("documentId"))
        // The opened document also receives the current query as BY_KEYWORDS.
        assertEquals("лютик", open.getStringExtra("BY_KEYWORDS"))
    }

    /**
     * Searching from the home field and by voice must both narrow the results.
     */
    @Test
    fun homeFieldAndVoiceInputSearch() {
        Seeded.user({ listOf(Seeded.receipt("r1", "250", "ООО Ромашка"), Seeded.receipt("r2", "100", "ИП Лютик")) })
        val summary = Seeded.homeScreen()
        typeInto(summary, R.id.documentsSearchEdittext, "Ромашка")
        endIcon(summary, R.id.documents_search_textfield).performClick()
        val fromHome = shadowOf(summary).nextStartedActivity
        // The home field's icon hands its text to the search screen as SEARCH_TEXT, and that
        // screen starts already filtered by it.
        assertEquals("Ромашка", fromHome.getStringExtra("SEARCH_TEXT"))
        val search = Robolectric.buildActivity(SearchActivity::class.java, fromHome).setup().get()
        search.waitFound("r1")

        // The recognizer is the device's: its answer comes back as the activity result.
        endIcon(search, R.id.documents_search_textfield).performClick()
        val asked = shadowOf(search).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("чек на лютик")))
        assertEquals("чек на лютик", search.findViewById<EditText>(R.id.documentsSearchEdittext).text.toString())
        search.waitFound("r2")
    }

    /**
     * The date chips, a date range, the pack field and the type chips must each filter the
     * results, alone or together.
     */
    @Test
    fun dateChipsDateRangePackAndTypeFilters() {
        val now = System.currentTimeMillis()
        // Yesterday at noon is in the middle of the previous day, whatever time the test runs.
        val yesterday = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1); set(java.util.Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        Seeded.user({ phone ->
            listOf(Seeded.receipt("a", "250", "ООО Ромашка", now, listOf(Seeded.packId(phone, true))),
                Seeded.receipt("b", "100", "ИП Лютик", yesterday, listOf(Seeded.packId(phone, false))),
                Seeded.document("c", created = now - 400 * Seeded.DAY, packIds = listOf(Seeded.packId(phone, true))))
        })
        val search = launch<SearchActivity>()
        search.waitFound("a", "b", "c")
        val chip = { id: Int -> search.findViewById<Chip>(id).isChecked = true }

        // Each chip replaces the previous one: today gives a, yesterday b, and the week both.
        chip(R.id.dateChipToday); search.waitFound("a")
        chip(R.id.dateChipYesterday); search.waitFound("b")
        chip(R.id.dateChipWeek); search.waitFound("a", "b")
        // For month and year, only a's presence and c's absence are checked; b is not checked.
        chip(R.id.dateChipMonth); waitFor { search.found().contains("a") && !search.found().contains("c") }
        chip(R.id.dateChipYear); waitFor { search.found().contains("a") && !search.found().contains("c") }
        chip(R.id.dateChipAll); search.waitFound("a", "b", "c")

        // A range: the start typed, the end chosen in the date picker (it opens at today).
        typeInto(search, R.id.dateRangeStartTextInputEditText, SimpleDateFormat("dd.MM.yyyy").format(now - 2 * Seeded.DAY))
        endIcon(search, R.id.dateRangeEndTextInputLayout).performClick()
        ShadowLooper.idleMainLooper()
        val picker = search.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().single()
        picker.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        search.waitFound("a", "b")
        // Clearing both ends removes the range, and all three documents return.
        typeInto(search, R.id.dateRangeStartTextInputEditText, "")
        typeInto(search, R.id.dateRangeEndTextInputEditText, "")
        search.waitFound("a", "b", "c")

        // A pack and a type together.
        typeInto(search, R.id.packageAutocompleteTextview, "Личные")
        search.waitFound("a", "c")
        val types = search.findViewById<ChipGroup>(R.id.docTypesChipGroup)
        // The chip labelled "Кассовый чек" must exist exactly once among the type chips.
        val receipts = (0 until types.childCount).map { types.getChildAt(it) as Chip }.single { it.text == "Кассовый чек" }
        receipts.isChecked = true
        search.waitFound("a")
        receipts.isChecked = false
        // Selecting all types keeps the pack filter, so the results are a and c again.
        search.findViewById<Chip>(R.id.chipTypeAll).isChecked = true
        search.waitFound("a", "c")
    }
}
