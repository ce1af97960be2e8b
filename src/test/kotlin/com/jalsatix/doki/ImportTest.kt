/*
 * Tests importing documents under Robolectric: images picked in the gallery picker of the
 * all-documents screen, and images or PDFs shared into the search screen. Gallery files come from
 * a fake MediaStore. photo sets each image's decoded size, so an image can be made too small to be
 * taken. setUp holds back the sync on resume until a test forces it, so uploads and local
 * documents can be counted exactly. The tests check the counts in the summary messages, what
 * reaches the server, logout when the server refuses an upload, the 15-image limit, failing
 * batches and screens recreated mid-import.
 */
package com.jalsatix.doki

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.getPluralString
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.dialogs.ImportDialog
import com.jalsatix.doki.ui.picker.BSImagePicker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshProcess()
        // Screens sync on resume at most every five minutes: here only when a test says so.
        BaseActivity.lastInternetCheckState = true
        // The resume time never reaches Long.MAX_VALUE, so no screen syncs on its own.
        BaseActivity.nextSyncTime = Long.MAX_VALUE
        // Installs the fake gallery that photo adds files to.
        MediaStoreFiles.install()
    }

    /** A photo in the gallery; Robolectric's MediaStore bitmaps take their size from these hints. */
    private fun photo(name: String, width: Int = 1200, height: Int = 900): Uri =
        MediaStoreFiles.add(jpeg(), name).also { ShadowBitmapFactory.provideWidthAndHeightHints(it, width, height) }

    /** Lets the screen draw its first frames, opens the picker from the add button, ticks every image and confirms. */
    private fun pickAll(activity: AllDocumentsActivity) {
        // 100 ms of main-looper time lets the screen finish its first frames before the add button
        // is used.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        activity.findViewById<View>(R.id.addButton).performClick()
        // Runs the queued work so the picker fragment is attached before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("BSImagePicker") as BSImagePicker
        val grid = picker.requireView().findViewById<RecyclerView>(R.id.picker_recycler_view)
        for (i in 0 until grid.adapter!!.itemCount) {
            // A 5000-pixel height keeps every thumbnail bound. The grid is laid out again before
            // each click, since ticking an image can rebind its rows.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
            grid.layout(0, 0, 1080, 5000)
            grid.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
        picker.requireView().findViewById<View>(R.id.picker_done_button).performClick()
    }

    /**
     * The latest alert's message as text, or null when no alert or no message exists.
     */
    private fun latestMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun pickedImagesAreSavedAndUploadedAndTheTooSmallOneIsCounted() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // Two photos of normal size and one of 80×80, which is counted but not imported.
        photo("IMG_1.jpg"); photo("IMG_2.jpg"); photo("IMG_3.jpg", 80, 80)
        // The count from before the import, so only the documents this import adds are checked
        // below.
        val before = LocalStorageData().documents.size

        val activity = launch<AllDocumentsActivity>()
        pickAll(activity)

        waitFor { latestMessage()?.startsWith("Загрузка") == true }
        val message = latestMessage()!!
        // The message counts two documents and one picture, each in its plural form.
        assertTrue(message, message.contains(activity.getPluralString(R.plurals.documents_import, 2)))
        assertTrue(message, message.contains(activity.getPluralString(R.plurals.pictures_import, 1)))
        assertEquals(2, account.uploads().size)
        val local = LocalStorageData()
        // New documents are appended after the existing ones.
        val added = local.documents.drop(before)
        assertEquals(2, added.size)
        // Each import becomes an unprocessed document in the active pack.
        assertTrue(added.all { it.documentTypeSystemName == "NotProcessedDocument" && it.documentPackIds.contains(local.activeDocumentPack.id) })
    }

    @Test
    fun anUploadTheServerRefusesLogsOut() {
        signedInUser()
        photo("IMG_1.jpg")
        // The server refuses this token, so the upload fails with the user signed out.
        UserConfig.setAuthToken("revoked")
        val activity = launch<AllDocumentsActivity>()
        pickAll(activity)
        // The refused upload sends the user to the login screen and closes the current one.
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun importedDocumentComesBackUnrecognisedAfterTheNextSync() {
        signedInUser()
        photo("IMG_1.jpg")
        val controller = Robolectric.buildActivity(AllDocumentsActivity::class.java).setup()
        pickAll(controller.get())
        // Waits until the picked image is saved locally as unprocessed.
        waitFor { LocalStorageData().documents.any { it.documentTypeSystemName == "NotProcessedDocument" } }
        val id = LocalStorageData().documents.single { it.documentTypeSystemName == "NotProcessedDocument" }.id

        // Five minutes on, the screen syncs again when it comes back.
        BaseActivity.nextSyncTime = 0
        // Resuming with the sync due brings back the server's result for the upload.
        controller.pause().resume()
        // The server returns the document as unrecognised, with a history record of the same kind.
        waitFor { LocalStorageData().documents.single { it.id == id }.documentTypeSystemName == "UnrecognizedDocument" }
        val record = LocalStorageData().historyRecords.single { it.documentId == id }
        assertEquals("DocumentUnrecognizedActivityLogRecord", record.type)
        // Runs the queued UI work so the list reflects the synced documents.
        shadowOf(Looper.getMainLooper()).idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.lastDocsRecyclerView)
        assertTrue(list.adapter!!.itemCount >= 1)
    }

    @Test
    fun aSharedPdfGoesToThePdfUpload() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // Just a PDF header and end marker: enough for the content type and a byte-for-byte
        // compare.
        val bytes = "%PDF-1.4\n%EOF\n".toByteArray()
        // Stored in Download with the PDF type, as a shared file would be.
        val pdf = MediaStoreFiles.add(bytes, "invoice.pdf", "application/pdf", dir = "Download")
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf)
        // The manifest routes a PDF share to the search screen and to no other activity.
        assertEquals(SearchActivity::class.java.name, app.packageManager.queryIntentActivities(share, 0).single().activityInfo.name)

        val activity = launch<SearchActivity>(share.setClass(app, SearchActivity::class.java))
        waitFor { account.uploads().isNotEmpty() && latestMessage() == activity.getString(R.string.document_recieved_and_saved) }
        val upload = account.uploads().single()
        // PDFs go to the PDF endpoint with their bytes unchanged.
        assertEquals("v1/pdf", upload.endpoint)
        assertEquals("application/pdf", upload.contentType)
        assertArrayEquals(bytes, upload.data)
        // Confirming the saved message closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSharedImageTooSmallIsRefused() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // A 90×90 image is refused before any upload.
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("IMG_1.jpg", 90, 90))
        val activity = launch<SearchActivity>(share.setClass(app, SearchActivity::class.java))
        waitFor { latestMessage() == activity.getString(R.string.image_size_to_small) }
        assertEquals(0, account.uploads().size)
    }

    @Test
    fun sharingSixteenImagesSendsFifteenAndShowsTheCounts() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // Sixteen images, one more than a batch takes.
        val images = ArrayList((1..16).map { photo("IMG_$it.jpg") })
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)

        val activity = launch<SearchActivity>(share.setClass(app, SearchActivity::class.java))
        val dialog = ShadowDialog.getLatestDialog() as ImportDialog
        val title = dialog.findViewById<TextView>(R.id.importTitleTV)
        // The import dialog's title counts only 15 documents as soon as the batch starts.
        assertTrue(title.text.contains(activity.getPluralString(R.plurals.documents_import, 15)))
        // The button turns enabled when the batch ends.
        waitFor { dialog.findViewById<View>(R.id.toDocsButton).isEnabled }
        assertEquals(15, account.uploads().size)
        assertTrue(title.text.startsWith(activity.getString(R.string.images_import_finish, activity.getPluralString(R.plurals.documents_import, 15))))

        dialog.findViewById<View>(R.id.toDocsButton).performClick()
        // The button leads to the home screen.
        assertEquals(SummaryActivity::class.java.name, nextScreen())
    }

    @Test
    fun aRecreatedScreenStillImports() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        photo("IMG_1.jpg")
        val controller = Robolectric.buildActivity(AllDocumentsActivity::class.java).setup()
        // Recreated before picking, so the picker and upload run on the new instance.
        controller.recreate()
        pickAll(controller.get())
        waitFor { latestMessage()?.startsWith("Загрузка") == true }
        assertEquals(1, account.uploads().size)
    }

    @Test
    fun aSharedImageIsUploadedOnceThoughTheScreenIsRecreated() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("IMG_1.jpg"))
        // Built with the share intent, so the upload starts as the screen is set up.
        val screen = Robolectric.buildActivity(SearchActivity::class.java, share.setClass(app, SearchActivity::class.java)).setup()
        waitFor { latestMessage() == app.getString(R.string.document_recieved_and_saved) }
        val saved = ShadowAlertDialog.getLatestAlertDialog()
        // A second upload would show its progress dialog on the recreated screen
        screen.recreate()
        settleSync()
        // The same alert is still the latest, so no second upload showed a dialog.
        assertSame(saved, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, account.uploads().size)
    }

    @Test
    fun aBatchEndsWhenAnUploadFailsOrNoImageIsTaken() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        val images = ArrayList((1..5).map { photo("IMG_$it.jpg") })
        // The server fails the upload of the first image.
        Backend.server.failNextUpload(images[0].lastPathSegment)
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)
        launch<SearchActivity>(Intent(share).setClass(app, SearchActivity::class.java))
        val failed = ShadowDialog.getLatestDialog() as ImportDialog
        // The dialog closes when the batch ends.
        waitFor { !failed.isShowing }
        // Every image but the failed first one reaches the server.
        assertEquals(images.drop(1).map { it.lastPathSegment }.toSet(), account.uploads().map { it.fileName }.toSet())

        // Two images that are both too small, sent as a second batch.
        val tooSmall = arrayListOf(photo("IMG_6.jpg", 90, 90), photo("IMG_7.jpg", 90, 90))
        launch<SearchActivity>(Intent(share).putParcelableArrayListExtra(Intent.EXTRA_STREAM, tooSmall).setClass(app, SearchActivity::class.java))
        val none = ShadowDialog.getLatestDialog() as ImportDialog
        // The batch still ends and enables its button when no image is taken.
        waitFor { none.findViewById<View>(R.id.toDocsButton).isEnabled }
        // Still the four uploads from the first batch.
        assertEquals(4, account.uploads().size)
    }
}
