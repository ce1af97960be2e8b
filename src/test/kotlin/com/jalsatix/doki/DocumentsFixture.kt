/*
 * Builds the fixture the document tests share. DocumentsTestBase signs a user in, puts JSON
 * documents on that user's backend account, and brings them into local storage through a real
 * sync. Its companion builds those documents and a small JPEG page for them. Every entry point
 * that touches sync first waits until SyncServerAdapter.isSyncNow is false, so seeding, syncing
 * and the @After cleanup never overlap a running sync. Tests then open ViewDocumentActivity by a
 * document's id and drive dialogs and views with the helpers below, which size a view at a fixed
 * 1080 by 1920 and idle the main looper before anything is asserted.
 */
package com.jalsatix.doki

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import backend.Store
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

/**
 * These are pack names as the account's packs carry them, and OTHER is the default pack of doc().
 * seed looks each name up with single(), so a name that matches no pack, or matches two, throws.
 */
const val PERSONAL = "Личные документы"
const val OTHER = "Прочие документы"

/**
 * The user's documents reach the app as they do in use: put on the backend replacement, then
 * brought by a sync. Each test starts and ends with empty local storage (Paper's books outlive a
 * test) and no sync under way.
 */
open class DocumentsTestBase {
    /**
     * This is a getter, so it is read on every access and follows the application Robolectric made
     * for the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only userWithDocuments sets this. seed, packId and serverPack read it, so calling any of
     * them first throws UninitializedPropertyAccessException.
     */
    lateinit var account: Store.Account

    /**
     * Starts as a new process would: a sync a former test left running never answers into this
     * test's looper, and FileProvider's static map would keep a former test's filesDir as its root.
     */
    @Before
    fun emptyStorage() = freshProcess()

    @After
    fun settle() {
        // Clearing storage only after any sync has stopped keeps a late sync from writing into
        // storage that was just emptied.
        waitFor { !SyncServerAdapter.isSyncNow }
        LocalStorageData.clear(app)
    }

    /** A signed-in user whose [docs] came by sync, each with a JPEG page unless [files] is false. */
    fun userWithDocuments(vararg docs: JsonObject, files: Boolean = true) {
        // The same phone both signs in and looks up the account, so account is the backend record
        // of the user who is now signed in.
        val phone = Backend.newPhone()
        account = signedInUser(phone).accountByPhone(phone)
        seed(*docs, files = files)
    }

    /** Puts [docs] on the server, their pack names turned into the account's pack ids, and syncs. */
    fun seed(vararg docs: JsonObject, files: Boolean = true) {
        // Waiting first keeps the puts below from overlapping a sync already in flight.
        waitFor { !SyncServerAdapter.isSyncNow }
        for (doc in docs) {
            val ids = JsonArray()
            // remove returns the array of pack names that doc() stored, and each name is swapped
            // for the id of the account's pack of that name, so [OTHER] becomes [that pack's id].
            // The object is changed in place, so after this its array holds ids, not names, and it
            // can be seeded only once.
            doc.remove("documentPackIds").asJsonArray.forEach { name -> ids.add(packId(name.asString)) }
            doc.add("documentPackIds", ids)
            val id = doc["id"].asString
            // The page file is named <id>_0.jpg and carries the shared jpeg bytes. When files is
            // false, both the name and the bytes are null.
            account.putDocument(doc, if (files) "${id}_0.jpg" else null, if (files) jpeg else null)
        }
        syncNow()
    }

    fun packId(name: String): String = account.packs().single { it["name"].asString == name }["id"].asString

    /**
     * This is the same lookup as packId, but it returns the whole pack object.
     */
    fun serverPack(name: String): JsonObject = account.packs().single { it["name"].asString == name }

    /** The next sync, as the app runs it on its schedule. */
    fun syncNow() {
        waitFor { !SyncServerAdapter.isSyncNow }
        // The adapter takes whatever token UserConfig holds at call time. The waits on either side
        // keep syncData from starting over a running sync and let the caller read its results.
        SyncServerAdapter(app, UserConfig.getAuthToken()).syncData()
        waitFor { !SyncServerAdapter.isSyncNow }
    }

    fun local() = LocalStorageData()

    /**
     * putExtra adds the id to the intent it is given, so any extras the caller already put on the
     * intent are kept.
     */
    fun viewDocument(doc: JsonObject, intent: Intent = Intent()): ViewDocumentActivity =
        launch(intent.putExtra("documentId", doc["id"].asString))

    /** Clicks a button of the dialog shown last (platform or AppCompat) and runs what it posts. */
    fun clickDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Only the two AlertDialog kinds get a click. Any other dialog is passed over, but the
        // looper below is still idled.
        when (val dialog: Dialog = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * This is read anew on each access, so it is whichever dialog was shown latest at that moment.
     */
    val latestDialog: Dialog get() = ShadowDialog.getLatestDialog()

    companion object {
        // This is made once, on first use, and shared by every seeded document: a 40 by 60 RGB
        // image, all pixels zero, written as JPEG by ImageIO.
        val jpeg: ByteArray by lazy {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }
                .toByteArray()
        }

        /** A document of [type] in the packs named [packs], with every non-null field of UnknownDocument. */
        fun doc(type: String, vararg fields: Pair<String, Any?>, packs: List<String> = listOf(OTHER)) =
            JsonObject().apply {
                // shortId is the first 8 characters of the random UUID, its first group of hex
                // digits.
                val id = UUID.randomUUID().toString()
                addProperty("id", id)
                addProperty("shortId", id.take(8))
                addProperty("documentTypeSystemName", type)
                addProperty("documentTypeDisplayName", DocumentTypes.documentTypeToName(type))
                // dateTimeCreatedUtc is the current moment in epoch milliseconds.
                addProperty("dateTimeCreatedUtc", System.currentTimeMillis())
                addProperty("isWasRead", false)
                add("documentPackIds", Gson().toJsonTree(packs))
                addProperty("dateTimeLastViewed", -1L)
                addProperty("reminderAvailable", true)
                addProperty("imageDataVersion", 1)
                addProperty("filledAutomatically", false)
                addProperty("isChangedByUser", false)
                addProperty("isBackground", false)
                // Extra fields go in last, and JsonObject.add replaces an existing key, so
                // ("isWasRead" to true) overrides the false set above. Gson turns a null value
                // into JsonNull.
                fields.forEach { (key, value) -> add(key, Gson().toJsonTree(value)) }
            }

        // The text is parsed in the default time zone, giving local midnight in epoch ms. parse
        // throws ParseException on text it cannot read rather than returning null.
        // SimpleDateFormat is lenient by default, so an out-of-range day rolls over into the next
        // month.
        fun date(text: String): Long = java.text.SimpleDateFormat("dd.MM.yyyy").parse(text)!!.time
    }
}

/** The first view of [type] under this view, depth first. */
fun <T : View> View.find(type: Class<T>): T? {
    // The view itself is checked first, so a match at the root wins over any child.
    if (type.isInstance(this)) return type.cast(this)
    // Children are searched in index order, each subtree fully before the next one.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
    return null
}

/** Lays the view out on a 1080 x 1920 screen, as a frame would, and runs what that posts. */
fun View.layOut(): View {
    // EXACTLY specs force this size whatever the view's layout params ask for.
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    // Idling runs what measuring and layout posted, so the views are ready before the caller reads
    // them.
    ShadowLooper.idleMainLooper()
    return this
}

/**
 * This lays out the whole window, starting from its decor view.
 */
fun Activity.layOut() = window.decorView.layOut()

/** The item view at [position], once the list is laid out. */
fun RecyclerView.item(position: Int): View {
    layOut()
    // Only positions laid out on the 1920-pixel screen have a view holder. Any other position
    // gives null, and the !! throws.
    return findViewHolderForAdapterPosition(position)!!.itemView
}
