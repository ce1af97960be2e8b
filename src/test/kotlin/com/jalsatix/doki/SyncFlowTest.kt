/*
 * Robolectric tests of how the sync copes with failure: an unreachable server, a log out during a
 * failing sync, a document whose image is gone, a revoked token, and the update check and server
 * version that come before a resume sync. These tests share Backend.server with every other test,
 * so tearDown waits for syncs to settle and then restores the server's update message and version.
 * A dead server is simulated by pointing the server URL at a just-freed port on 127.0.0.1.
 */
package com.jalsatix.doki

import android.view.View
import android.widget.TextView
import com.jalsatix.doki.entities.documents.NotProcessedDocument
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.entities.others.UpdateResponse
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.HelpersActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncFlowTest {
    @Before fun setUp() = freshProcess()

    @After
    fun tearDown() {
        // Syncs are settled first, so none is still running when the shared server's update
        // message and version are put back for the next test.
        settleSync()
        Backend.server.setUpdate(UpdateResponse.MESSAGE_NONE, "")
        Backend.server.setServerVersion("1.0.0")
    }

    @Test
    fun aFailedSyncShowsItsMessageAndRetrySyncs() {
        val phone = Backend.newPhone()
        val server = registered(phone)
        // The token comes straight from the intro API, confirmed with the code the backend last
        // sent by SMS to that phone.
        UserConfig.setAuthToken(DokiDefaultClient.create(server.url())
            .confirmUser(phone, "secret1", server.lastSmsCode(phone)).blockingFirst().accessToken)
        // The server can't be reached: a port nothing listens on.
        UserConfig.setServerUrl("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

        val loading = launch<LoadingActivity>()
        val retry = loading.findViewById<View>(R.id.syncButton)
        // The failure is reported off the main thread, and the retry button appears once it is.
        waitFor { retry.visibility == View.VISIBLE }
        assertEquals("Не удаётся связаться с сервером. Синхронизация не выполнена",
            loading.findViewById<TextView>(R.id.syncErrorText).text.toString())
        // This lets the failed sync finish before the URL is switched back.
        settleSync()

        useBackend()
        // Retry must hide itself at once and open the home screen exactly once, with the account's
        // two packs synced.
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        assertNull("the home screen opens once", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(2, LocalStorageData().documentPacks.size)
    }

    @Test
    fun aLogOutDuringAFailingSyncLeavesTheNextSessionSignedIn() {
        signedInUser()
        val token = UserConfig.getAuthToken()
        val profile = launch<ProfileActivity>()
        settleSync()
        // ServerSocket(0) binds a free port and use closes it at once, so nothing listens there
        // when the sync starts.
        UserConfig.setServerUrl("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // This sync is started by hand and is still failing when the user logs out.
        SyncServerAdapter(profile, token).syncData()
        profile.logOutTextViewClicked(profile.window.decorView)
        assertEquals(LoginActivity::class.java.name, nextScreen())

        // Signed in again: the first sync of the new session keeps it.
        useBackend()
        UserConfig.setAuthToken(token)
        launch<LoadingActivity>()
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        // After settling, the first sync of the new session must count as done, and no further
        // screen may start.
        settleSync()
        assertTrue(LocalStorageData().firstSyncCompleted)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun anUnprocessedDocumentWhoseImageIsGoneIsDeletedByTheSync() {
        val account = signedInUser().accountByToken(UserConfig.getAuthToken())
        val local = LocalStorageData()
        // The document goes straight into local storage in the active pack and is saved, so the
        // next sync meets it.
        val lost = NotProcessedDocument(UUID.randomUUID().toString(), "", local.activeDocumentPack.id, "NotProcessedDocument",
            DocumentTypes.documentTypeToName("NotProcessedDocument"), "", System.currentTimeMillis(), true, true)
        local.documents.add(lost)
        local.SaveToBook()
        SyncServerAdapter(RuntimeEnvironment.getApplication(), UserConfig.getAuthToken()).syncData()
        settleSync()
        // The server must keep the document with a real deletion time, not a JSON null, and
        // locally every document must count as deleted.
        assertTrue(account.document(lost.id)["dateTimeDeleted"]?.isJsonPrimitive == true)
        assertTrue(LocalStorageData().notDeletedDocuments.isEmpty())
    }

    @Test
    fun anUnauthorisedSyncLogsOutAndWipesLocalData() {
        signedInUser()
        settleSync()
        // A token the backend does not know makes the next sync unauthorised.
        UserConfig.setAuthToken("revoked")
        launch<LoadingActivity>()
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertEquals("Произошла ошибка. Необходима повторная авторизация.", ShadowToast.getTextOfLatestToast())
        // Every key of the main storage book must be gone after the forced log out.
        assertTrue(Paper.book(SyncServerAdapter.MAIN_STORAGE_BOOK_NAME).allKeys.isEmpty())
    }

    @Test
    fun theUpdateCheckAndServerVersionPrecedeTheSyncsOnResume() {
        // These are set before sign-in, so the checks that come before the first sync see them.
        Backend.server.setUpdate(UpdateResponse.MESSAGE_TOAST, "Доступна новая версия")
        Backend.server.setServerVersion("2.0.0")
        signedInUser()
        // Both arrive on other threads, so the test polls until the toast has shown and UserConfig
        // holds the new version.
        waitFor { ShadowToast.showedToast("Доступна новая версия") && UserConfig.getServerVersion() == "2.0.0" }
        settleSync()

        // A document reaches the server meanwhile; five minutes on, the next sync is due when a screen resumes.
        val pdf = DokiMainClient.prepareFilePart("file", "application/pdf", "bill.pdf", "%PDF-1.4".toByteArray())
        DokiMainClient.create(UserConfig.getServerUrl()).uploadPdf(pdf).blockingAwait()
        BaseActivity.nextSyncTime = 0
        launch<HelpersActivity>()
        // The uploaded PDF can reach local storage only through that resume sync.
        waitFor { LocalStorageData().documents.size == 1 }
    }
}
