/*
 * Provides shared test helpers and tests the home screen under Robolectric against a test backend.
 * The file-level helpers are internal, so other test classes use them too. They read the next
 * started screen, put a full passport into a server account, force the next resume to sync, run a
 * sync through the loading screen, lay views out at phone size and render frames. HandedWork
 * shadows JobWorkItem and records every intent handed to the job scheduler in a shared list. The
 * tests cover the synced home content, search and voice input, the storage permission, the bottom
 * bar, the drawer and logout, update windows and the push token request. Each test starts and ends
 * from a fresh process.
 */
package com.jalsatix.doki

import android.Manifest
import android.app.AlarmManager
import android.app.Activity
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import backend.Store
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonParser
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.services.ScanFilesJobService
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.documents.DocumentPacksActivity
import com.jalsatix.doki.ui.activity.documents.PackDocumentsActivity
import com.jalsatix.doki.ui.activity.documents.PersonalPackTypesActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.intro.registration.RegistrationActivity
import com.jalsatix.doki.ui.activity.main.CameraActivity
import com.jalsatix.doki.ui.activity.main.HelpersActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.main.SettingsActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity
import com.jalsatix.doki.ui.activity.support.SupportActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.dialogs.AppUpdateDialog
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The next screen started, without waiting. */
internal fun started(): String? =
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

/** A fully filled passport in the account's personal pack, with its image, as the next sync brings it. */
internal fun Store.Account.putPassport(): String {
    // A random id, so each call adds a separate document; shortId is its first eight characters.
    val id = UUID.randomUUID().toString()
    // Takes the account's pack flagged isPersonal; first throws if the account has none.
    val pack = packs().first { it["isPersonal"].asBoolean }["id"].asString
    // The document as the server stores it. The dates are epoch milliseconds, and the read and
    // user-change flags start false.
    val doc = JsonParser.parseString("""{"id":"$id","shortId":"${id.take(8)}","documentsPackId":"$pack",
        "documentPackIds":["$pack"],"documentTypeSystemName":"Passport","documentTypeDisplayName":"Паспорт",
        "dateTimeCreatedUtc":${System.currentTimeMillis()},"isWasRead":false,"dateTimeLastViewed":-1,
        "reminderAvailable":false,"imageDataVersion":1,"filledAutomatically":false,"isChangedByUser":false,
        "isBackground":false,"fullName":"Иван Петров","isMale":true,"series":"4500","number":"123456",
        "address":"Москва","issuingAuthority":"ОВД","dateOfBirth":631152000000,"dateOfIssue":1262304000000}""")
    val jpeg = ByteArrayOutputStream()
    // Encodes an 8×8 bitmap as a JPEG at quality 90, to serve as the document's page image.
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
    // The image is stored under "<id>_0.jpg", next to the document JSON.
    putDocument(doc.asJsonObject, "${id}_0.jpg", jpeg.toByteArray())
    return id
}

/** Five minutes later: the next screen that resumes syncs again (AuthActivity.checkNetworkStateAndSync). */
internal fun syncDue() {
    // Zero lies in the past, so the next screen that resumes finds its sync due at once.
    BaseActivity.nextSyncTime = 0
}

/** A sync through the app's sync screen, which then opens the home screen. */
internal fun syncNow() {
    // Lets any sync already running finish before the loading screen starts its own.
    settleSync()
    Robolectric.buildActivity(LoadingActivity::class.java).setup()
    // The loading screen finishes its sync by opening the home screen, and the test expects that
    // to be the next screen.
    assertEquals(SummaryActivity::class.java.name, nextScreen())
}

/** [view] measured and laid out on a phone's screen. */
internal fun <V : View> laidOut(view: V): V = view.apply {
    // The exact specs force the view to 1080×1920 whatever it asks for.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** The row at [position], laid out as the screen shows it. */
internal fun RecyclerView.row(position: Int): View = laidOut(this).findViewHolderForAdapterPosition(position)!!.itemView

/** A second of frames as the device renders them: the clock runs and the window is drawn. */
internal fun frames(root: View) {
    // The canvas matches the root's size, so the root must already be laid out, for example by
    // laidOut.
    val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
    // Sixty frames of 16 ms come to 960 ms, about one second at 60 frames per second. The main
    // looper advances by one frame and then the window is drawn, so animations move as they would
    // on a device.
    repeat(60) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        root.draw(canvas)
    }
}

/** Android's JobWorkItem, also keeping the work each one carries to the JobScheduler. */
@Implements(JobWorkItem::class)
class HandedWork {
    /**
     * The JobWorkItem that is being constructed.
     */
    @RealObject
    lateinit var real: JobWorkItem

    @Implementation
    fun __constructor__(work: Intent) {
        // Calls the real constructor first, so the item still carries its intent.
        Shadow.invokeConstructor(JobWorkItem::class.java, real, ReflectionHelpers.ClassParameter.from(Intent::class.java, work))
        handed.add(work)
    }

    companion object {
        /**
         * Shared by all tests and never emptied on its own; a test clears it just before the step
         * it checks.
         */
        val handed = mutableListOf<Intent>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HandedWork::class])
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshProcess()

    @After
    fun tearDown() = freshProcess()

    @Test
    fun homeShowsTheSyncedNameDocumentsPacksAndDotAndOpensWhatIsTapped() {
        val phone = Backend.newPhone()
        val account = signedInUser(phone).accountByPhone(phone)
        val screen = Robolectric.buildActivity(SummaryActivity::class.java).setup()
        // Waits for the sync started by the first resume before reading the screen.
        settleSync()
        val home = screen.get()
        val docs = home.findViewById<RecyclerView>(R.id.last_documents_recycler_view)
        val packs = home.findViewById<RecyclerView>(R.id.document_packs_recycler_view)
        // There are no history records yet, so the dot is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.notificationsDot).visibility)

        // Changes the name on the server only; the screen shows it after the next sync.
        account.profile().apply {
            addProperty("firstName", "Иван"); addProperty("patronymicName", "Сергеевич"); addProperty("lastName", "Петров")
        }
        val docId = account.putPassport()
        // An unread reminder record for the passport, which should turn the dot on.
        account.putHistoryRecord(JsonParser.parseString("""{"id":"${UUID.randomUUID()}","documentId":"$docId",
            "text":"Проверьте паспорт","type":"DocumentReminderActivityLogRecord","hasBeenRead":false,
            "reminderAvailable":true,"fieldsDataVersion":1,"dateTimeCreatedUtc":${System.currentTimeMillis()},
            "reminderAvailableText":"","documentIdList":["$docId"]}""").asJsonObject)
        syncDue()
        // Pausing and resuming with syncDue set starts the sync that brings the name, the passport
        // and the record.
        screen.pause().resume()
        waitFor { docs.adapter!!.itemCount == 1 }
        assertEquals("Иван Сергеевич Петров", home.findViewById<TextView>(R.id.fio_text_view).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.no_documents_text_view).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.notificationsDot).visibility)
        // Only the personal pack exists, and it holds the new passport.
        assertEquals(1, packs.adapter!!.itemCount)
        assertEquals("документов: 1",
            packs.row(0).findViewById<TextView>(R.id.document_pack_documents_count_text_view).text.toString())

        docs.row(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(listOf(ViewDocumentActivity::class.java.name, docId),
            listOf(opened.component!!.className, opened.getStringExtra("documentId")))
        packs.row(0).performClick()
        assertEquals(PersonalPackTypesActivity::class.java.name, started())

        // a pack of the user's own, newer than the personal one, needs the network
        LocalStorageData().apply {
            // The creation time one second ahead makes this pack newer than the personal one, so
            // it takes row 0.
            documentPacks.add(DocumentPack("trip-pack", "Командировка", System.currentTimeMillis() + 1000))
            // Saved to storage so that the resume below reloads the list with it.
            SaveToBook()
        }
        screen.pause().resume()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        packs.row(0).performClick()
        assertEquals("Оффлайн режим", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // The offline dialog replaces the navigation, so no screen has started.
        assertNull(started())
        // Restores the original network so that the next tap navigates.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        packs.row(0).performClick()
        val pack = shadowOf(app).nextStartedActivity
        assertEquals(listOf(PackDocumentsActivity::class.java.name, "trip-pack"),
            listOf(pack.component!!.className, pack.getStringExtra("documentPackId")))
    }

    @Test
    fun searchFieldSearchesAndItsIconStartsVoiceInput() {
        signedInUser()
        val home = launch<SummaryActivity>()
        val field = home.findViewById<EditText>(R.id.documentsSearchEdittext)
        // The end icon of the field's text input layout does both jobs: it searches when there is
        // text and starts voice input when there is none.
        val icon = home.findViewById<View>(R.id.documents_search_textfield)
            .findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
        field.setText("паспорт")
        icon.performClick()
        val search = shadowOf(app).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("паспорт", search.getStringExtra("SEARCH_TEXT"))

        field.setText("")
        // With the field empty the icon asks for speech recognition, started for a result.
        icon.performClick()
        val voice = shadowOf(home).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.action)
        // Clears the recognizer intent, so the next started activity is the search that the result
        // triggers.
        shadowOf(app).clearNextStartedActivities()
        // the device's recognizer answers with what it heard
        shadowOf(home).receiveResult(voice.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("полис ОСАГО", "полис")))
        // Only the first of the recognizer's answers is used, both in the field and in the search.
        assertEquals("полис ОСАГО", field.text.toString())
        assertEquals("полис ОСАГО", shadowOf(app).nextStartedActivity.getStringExtra("SEARCH_TEXT"))
    }

    @Test
    fun storagePermissionAnsweredByTheUser() {
        signedInUser()
        val home = launch<SummaryActivity>()
        val request = shadowOf(home).lastRequestedPermission
        // Both storage permissions are asked for together as soon as the home screen starts.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.requestedPermissions.toList())

        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // A denial of both shows an error dialog.
        assertEquals("Ошибка", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())

        // Grants the permissions in the shadow as well, so the app's own permission check agrees
        // with the grant result.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        HandedWork.handed.clear()
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // A grant hands exactly one regular scan to the job scheduler.
        val scan = HandedWork.handed.single()
        assertEquals(ScanFilesJobService::class.java.name, scan.component!!.className)
        assertEquals(ScanFilesJobService.REGULAR_SCAN, scan.action)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // A single repeating alarm every fifteen minutes is also scheduled.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.single().interval)
    }

    @Test
    fun bottomBarOnEveryScreenThatHasIt() {
        signedInUser()
        val bar = listOf(
            R.id.bottom_app_bar_main_logo_image_button to SummaryActivity::class.java,
            R.id.bottom_app_bar_programs_image_button to HelpersActivity::class.java,
            R.id.bottom_app_bar_search_image_button to SearchActivity::class.java,
            R.id.bottom_app_bar_menu_image_button to SettingsActivity::class.java,
            R.id.bottom_app_bar_fab to CameraActivity::class.java)
        // Each screen that has the bottom bar is built and every button is checked on it,
        // including the button that leads back to the same screen.
        for (screen in listOf(SummaryActivity::class.java, HelpersActivity::class.java, SettingsActivity::class.java,
                ProfileActivity::class.java, DocumentPacksActivity::class.java, SearchActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            // Drops the screens started during setup, so each click is checked alone.
            shadowOf(app).clearNextStartedActivities()
            for ((button, target) in bar) {
                activity.findViewById<View>(button).performClick()
                // The screen's name is the failure message, to show which screen's bar broke.
                assertEquals(screen.simpleName, target.name, started())
            }
        }
    }

    @Test
    fun drawerOpensEachScreenItNamesAndLogsOut() {
        signedInUser()
        val home = launch<SummaryActivity>()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The window is laid out so that the drawer has a size to slide across.
        val window = laidOut(home.window.decorView)
        home.menuButtonClicked(drawer)
        // A second of frames lets the open animation finish before the state is read.
        frames(window)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        home.menuButtonClicked(drawer)
        frames(window)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        mapOf(R.id.nav_item_add_document to CameraActivity::class.java,
            R.id.nav_item_last_documents to AllDocumentsActivity::class.java,
            R.id.nav_item_search to SearchActivity::class.java,
            R.id.nav_item_document_packs to DocumentPacksActivity::class.java,
            R.id.nav_item_expense_report to ExpenseReportActivity::class.java,
            R.id.nav_item_history to HistoryActivity::class.java,
            R.id.nav_item_profile to ProfileActivity::class.java,
            R.id.nav_item_registration to RegistrationActivity::class.java,
            R.id.nav_item_settings to SettingsActivity::class.java,
            R.id.nav_item_help to SupportActivity::class.java
        ).forEach { (item, screen) ->
            assertTrue(menu.performIdentifierAction(item, 0))
            assertEquals(screen.name, started())
        }

        // Waits for the sync before logout, so that it cannot refill storage afterwards.
        settleSync()
        menu.performIdentifierAction(R.id.nav_item_logout, 0)
        assertEquals(LoginActivity::class.java.name, started())
        assertTrue(home.isFinishing)
        // Logout clears the synced state, so the next sign-in starts with a first sync.
        assertFalse(LocalStorageData().firstSyncCompleted)
        assertTrue(LocalStorageData().documentPacks.isEmpty())
    }

    @Test
    fun updateCheckShowsEachWindowTypeAndCachesTheServerVersion() {
        // Clears the cached server version, so this test reads it again from the server.
        BaseActivity.serverVerion = null
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        // After sign-in the server version is cached in UserConfig.
        waitFor { UserConfig.getServerVersion() == "1.0.0" }
        try {
            server.setUpdate(1, "Доступна новая версия")
            syncDue()
            launch<SummaryActivity>()
            // An update of type 1 is announced only as a toast.
            waitFor { ShadowToast.getTextOfLatestToast() == "Доступна новая версия" }

            server.setUpdate(3, "Обновите приложение")
            syncDue()
            launch<SummaryActivity>()
            // An update of type 3 opens the update dialog, which has a later button.
            waitFor { ShadowDialog.getLatestDialog() is AppUpdateDialog }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Обновите приложение", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.laterBtn).visibility)
            shadowOf(app).clearNextStartedActivities()
            dialog.findViewById<View>(R.id.updateBtn).performClick()
            // The update button opens the app's store page.
            assertEquals("market://details?id=com.jalsatix.doki", shadowOf(app).nextStartedActivity.dataString)

            // the blocking window: no later button, not cancelable, and no sync
            server.setUpdate(2, "Эта версия больше не поддерживается")
            // Lets the sync already running finish before a new document is put on the server.
            settleSync()
            server.accountByPhone(phone).putPassport()
            syncDue()
            launch<SummaryActivity>()
            // Waits for a new update dialog, not the one from type 3.
            waitFor { ShadowDialog.getLatestDialog().let { it is AppUpdateDialog && it != dialog } }
            val blocking = ShadowDialog.getLatestDialog()
            assertEquals(View.GONE, blocking.findViewById<View>(R.id.laterBtn).visibility)
            assertFalse(shadowOf(blocking).isCancelable)
            // The blocking window keeps the sync from bringing the new passport.
            assertTrue(LocalStorageData().documents.isEmpty())
        } finally {
            // Resets the server's update state even if an assertion fails, so later tests see no
            // update.
            server.setUpdate(0, "")
        }
    }

    @Test
    fun pushTokenRequestFailsOfflineAndNothingIsSent() {
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        val home = launch<SummaryActivity>()
        // Firebase is set up from the app id in the resources.
        assertEquals(home.getString(R.string.google_app_id), FirebaseApp.getInstance().options.applicationId)
        val request = FirebaseInstanceId.getInstance().instanceId
        // Waits up to 60000 ms for the token request to finish.
        waitFor(60000) { request.isComplete }
        assertFalse(request.isSuccessful)
        // Under Robolectric the instance id service is absent, so the request fails.
        assertEquals("MISSING_INSTANCEID_SERVICE", request.exception!!.message)
        // Runs any callbacks still queued, so a token sent late would already be on the server.
        ShadowLooper.idleMainLooper()
        assertTrue(server.accountByPhone(phone).pushTokens().isEmpty())
    }
}
