/*
 * Tests the background gallery scan against a fake MediaStore. MediaStoreFiles serves an in-memory
 * SQLite table of files under the media authority, each file's bytes supplied by its uri, and
 * jpeg() paints the images stored there. WorkKeepingJobScheduler, installed as the shadow of the
 * platform JobScheduler, records every intent JobIntentService enqueues, and runWork hands them to
 * ScanFilesJobService's onHandleWork on the test thread. Each test seeds files, starts a scan the
 * way the app does (through AlarmManagerController, the alarm's pending intent or the settings
 * screen), runs the recorded work, and checks the backend account's uploads and the scan's
 * progress mark in Paper.
 */
package com.jalsatix.doki

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.app.JobIntentService
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jalsatix.doki.controllers.AlarmManagerController
import com.jalsatix.doki.helpers.Const
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.services.ScanFilesJobService
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.base.BaseActivity
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobScheduler
import java.io.ByteArrayOutputStream

/**
 * The device's MediaStore as the app reads it: one table of files under the "media" authority,
 * queried with the app's own projection, selection and order; each file's bytes open by its uri.
 */
class MediaStoreFiles : ContentProvider() {
    /**
     * This is set in onCreate, which setupContentProvider runs, so it exists before any query or
     * insert.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path creates an in-memory database, so each install starts with an empty table.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, " +
            "description TEXT, mime_type TEXT, media_type INTEGER, date_added INTEGER, date_modified INTEGER)")
        return true
    }

    /**
     * Projection, selection, args and order pass straight to SQLite, so the app's own query runs
     * as written. The uri is not looked at, so images and other files share the one table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query("files", projection, selection, args, null, null, order)

    /**
     * The new row id is appended to the uri the caller used, so the third file added through the
     * images uri gets that uri with 3 at the end.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("files", null, values))

    /**
     * The mime type is looked up by the uri's last segment, the row id. stringForQuery throws
     * SQLiteDoneException if no row matches.
     */
    override fun getType(uri: Uri): String? =
        DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM files WHERE _id = ?", arrayOf(uri.lastPathSegment))

    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * This registers the provider under MediaStore.AUTHORITY so the app's resolver queries
         * reach this table. It has to run before add().
         */
        fun install() = Robolectric.setupContentProvider(MediaStoreFiles::class.java, MediaStore.AUTHORITY)

        /** Adds a file as the camera or a download would, and returns its content uri. */
        fun add(bytes: ByteArray, name: String, mimeType: String = "image/jpeg", dir: String = "DCIM/Camera",
                modified: Long = System.currentTimeMillis() / 1000, title: String = name.substringBeforeLast('.')): Uri {
            // modified is in seconds, like MediaStore's date columns, and defaults to the current
            // time in seconds.
            val resolver = RuntimeEnvironment.getApplication().contentResolver
            // Images go under the images content uri with MEDIA_TYPE_IMAGE, and anything else goes
            // under the external files uri with media type 0.
            val image = mimeType.startsWith("image/")
            val values = ContentValues().apply {
                // The _data path is built from dir and name, for example DCIM/Camera/IMG_1.jpg
                // under /storage/emulated/0.
                put(MediaStore.MediaColumns.DATA, "/storage/emulated/0/$dir/$name")
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.TITLE, title)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.Files.FileColumns.MEDIA_TYPE, if (image) MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE else 0)
                // Added and modified get the same value, so ordering by either column sorts the
                // files alike.
                put(MediaStore.MediaColumns.DATE_ADDED, modified)
                put(MediaStore.MediaColumns.DATE_MODIFIED, modified)
            }
            val uri = resolver.insert(if (image) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external"), values)!!
            // Each opening of the uri gets a new stream over the same bytes, so a file can be read
            // more than once.
            shadowOf(resolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            return uri
        }
    }
}

/** A JPEG of the given size: a grey page with dark lines of text, or one colour all over. */
fun jpeg(width: Int = 400, height: Int = 300, color: Int? = null): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(color ?: Color.rgb(200, 196, 188))
    // Without a colour, dark grey bars 8 pixels tall start every 24 pixels from y 30 and stop 30
    // pixels short of each edge. The default 300-pixel height gets bars at 30, 54, … up to 246.
    if (color == null) for (y in 30 until height - 30 step 24) canvas.drawRect(30f, y.toFloat(), width - 30f, y + 8f, Paint().apply { this.color = Color.DKGRAY })
    // The bitmap is encoded at JPEG quality 90. Under the NATIVE graphics mode GalleryScanTest
    // runs in, real pixels are painted and encoded.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
}

/** The system's JobScheduler as JobIntentService uses it, keeping each enqueued work intent. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // Only work items that carry an intent are kept. The call still goes on to the stock
        // shadow, so the scheduler's own record of jobs is kept too.
        work.intent?.let { enqueued.add(it) }
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * This list is static and outlives a test, which is why setUp clears it.
         */
        val enqueued = mutableListOf<Intent>()

        /** Runs the enqueued work as JobIntentService's engine does: onHandleWork for each intent. */
        fun runWork() {
            // A fresh service is created for each run, so its onCreate has run before any work is
            // handed over.
            val service = Robolectric.buildService(ScanFilesJobService::class.java).create().get()
            // onHandleWork is protected on JobIntentService, so it is reached by reflection.
            // Invoking it runs ScanFilesJobService's override.
            val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            onHandleWork.isAccessible = true
            // A copy is taken and the list cleared first, so work enqueued while this runs waits
            // for the next runWork instead of changing the list being walked.
            val work = enqueued.toList()
            enqueued.clear()
            work.forEach { onHandleWork.invoke(service, it) }
        }
    }
}

/**
 * Native graphics let jpeg() paint and compress real images, so blank and one-colour pictures
 * differ from pages with text. The shadow swaps in the recording scheduler for the platform one.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WorkKeepingJobScheduler::class])
class GalleryScanTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        freshProcess()
        MediaStoreFiles.install()
        // The recorder's static list is emptied so a former test's work is not run here.
        WorkKeepingJobScheduler.enqueued.clear()
    }

    @Test
    fun regularScanUploadsNewDocumentsAndDropsBlankAndOwnImages() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // The install time SummaryActivity keeps from its first start.
        val installed = System.currentTimeMillis() / 1000 - 3600
        Paper.book().write("APP_INSTALLED_DATETIME", installed)
        // Of these six files only IMG_4 reaches the account, as asserted below. The others are
        // older than the install time, not a picture, named with doki_, or all one colour.
        MediaStoreFiles.add(jpeg(), "IMG_1.jpg", modified = installed - 60)
        MediaStoreFiles.add("not a picture".toByteArray(), "IMG_0.jpg", modified = installed + 5)
        MediaStoreFiles.add(jpeg(), "doki_1.jpg", modified = installed + 10)
        MediaStoreFiles.add(jpeg(color = Color.BLACK), "IMG_2.jpg", modified = installed + 20)
        MediaStoreFiles.add(jpeg(color = Color.WHITE), "IMG_3.jpg", modified = installed + 30)
        MediaStoreFiles.add(jpeg(), "IMG_4.jpg", modified = installed + 40)

        // What SummaryActivity's controller does once the storage permission is granted.
        AlarmManagerController(app).ScanFilesSchedule()
        // Scheduling enqueues exactly one work item, with the REGULAR_SCAN action; single() throws
        // on none or on more than one.
        assertEquals(ScanFilesJobService.REGULAR_SCAN, WorkKeepingJobScheduler.enqueued.single().action)
        WorkKeepingJobScheduler.runWork()

        // The scan mark ends at the newest file's time, installed + 40, even though five of the
        // six files were not uploaded.
        waitFor { Paper.book().read("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED", 0L) == installed + 40 }
        val upload = account.uploads().single()
        assertEquals("IMG_4", upload.fileName)
        assertEquals("documents", upload.endpoint)
        // The upload params are strings, so the flags are compared as "true".
        assertEquals("true", upload.params["background"])
        assertEquals("true", upload.params["addOnlyIfRecognized"])
    }

    @Test
    fun anImageWhoseUploadFailedIsScannedAgain() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        val installed = System.currentTimeMillis() / 1000 - 3600
        Paper.book().write("APP_INSTALLED_DATETIME", installed)
        MediaStoreFiles.add(jpeg(), "IMG_1.jpg", modified = installed + 10)
        MediaStoreFiles.add(jpeg(), "IMG_2.jpg", modified = installed + 20)
        // Only IMG_1's first upload is made to fail.
        Backend.server.failNextUpload("IMG_1")

        AlarmManagerController(app).ScanFilesSchedule()
        WorkKeepingJobScheduler.runWork()
        // With IMG_1 (+10) failed, the mark stops one second before it, at installed + 9, while
        // IMG_2 (+20) still uploads. The next scan therefore starts again from IMG_1.
        waitFor { Paper.book().read("LAST_PROCESSED_DOCUMENT_DATETIME_MODIFIED", 0L) == installed + 9 }
        assertEquals(listOf("IMG_2"), account.uploads().map { it.fileName })

        // A second scheduling and run picks IMG_1 up again now that its upload is allowed.
        AlarmManagerController(app).ScanFilesSchedule()
        WorkKeepingJobScheduler.runWork()
        waitFor { account.uploads().any { it.fileName == "IMG_1" } }
    }

    @Test
    fun disabledScanUploadsNothingWhenTheAlarmFires() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        // The alarm is scheduled while the scan is still on, and the file is dated a minute ahead
        // of now.
        AlarmManagerController(app).ScanFilesSchedule()
        MediaStoreFiles.add(jpeg(), "IMG_1.jpg", modified = System.currentTimeMillis() / 1000 + 60)

        val settings = launch<ConfigureSettingsActivity>()
        // One click turns the scan switch off, as the assertion below confirms.
        settings.findViewById<SwitchMaterial>(R.id.scan_gallery_switch).performClick()
        assertFalse(UserConfig.isScanGalleryEnabled())

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The scheduled alarm's pending intent is fired by hand, as AlarmManager would fire it.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        // Two work items are expected by now, the one from scheduling and the one the alarm adds.
        // Both run and neither uploads anything.
        waitFor { WorkKeepingJobScheduler.enqueued.size == 2 }
        WorkKeepingJobScheduler.runWork()
        assertEquals(0, account.uploads().size)
    }

    @Test
    fun scanNowUploadsTheChosenPeriodAndReportsTheEnd() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        val now = System.currentTimeMillis() / 1000
        // The files are 2 days, 10 days and 1 hour old; the last is a PNG under
        // Pictures/Screenshots.
        MediaStoreFiles.add(jpeg(), "IMG_week.jpg", modified = now - 2 * 24 * 3600)
        MediaStoreFiles.add(jpeg(), "IMG_old.jpg", modified = now - 10 * 24 * 3600)
        MediaStoreFiles.add(jpeg(), "Screenshot_1.png", "image/png", dir = "Pictures/Screenshots", modified = now - 3600)

        val settings = launch<ConfigureSettingsActivity>()
        settings.findViewById<View>(R.id.scanGalleryNow).performClick()
        // The first dialog is confirmed, the looper shows the next one, and its first item is
        // picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The first period item is a week in seconds: 7 × 24 × 3600 = 604800.
        assertEquals(7 * 24 * 3600, WorkKeepingJobScheduler.enqueued.single().getIntExtra(Const.Extras.KEY_PERIOD, -1))
        WorkKeepingJobScheduler.runWork()

        waitFor { account.uploads().isNotEmpty() }
        // Only the two-day-old camera image uploads. The ten-day-old one falls outside the week,
        // and the hour-old screenshot is not uploaded either.
        assertEquals(listOf("IMG_week"), account.uploads().map { it.fileName })
        // When the scan ends, the latest dialog shows the finish message.
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == settings.getString(R.string.scan_gallery_fihish_message) }
    }
}
