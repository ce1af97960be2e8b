/*
 * Robolectric tests of the about, preferences and support screens, driven through the real
 * activities against the shared backend replacement. Most tests sign in with signedInUser, which
 * also runs the first sync, and then read back what the screens wrote into UserConfig,
 * LocalStorageData or the server account. Direct calls to click handlers stand in for taps.
 * Screens the app starts are taken from the shadow application's queue, and work handed to the
 * scan service is caught by the HandedWork shadow.
 */
package com.jalsatix.doki

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.helpers.Const
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.services.ScanFilesJobService
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.main.SettingsActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.support.SupportActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * HandedWork is installed as a Robolectric shadow; the scan-now steps read the intents collected
 * in its handed list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HandedWork::class])
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * freshProcess runs both before and after each test, so no test sees settings, storage or
     * screens left by another.
     */
    @Before
    fun setUp() = freshProcess()

    @After
    fun tearDown() = freshProcess()

    @Test
    fun settingsShowServerAndVersionsOpenLinksAndScreens() {
        // The version is cleared before sign-in. It then arrives from a network call on another
        // thread, so the test waits until UserConfig holds it before reading the screen.
        BaseActivity.serverVerion = null
        val server = signedInUser()
        waitFor { UserConfig.getServerVersion() != null }
        val settings = launch<SettingsActivity>()
        assertEquals("Сервер: 127001:${server.port()} ${UserConfig.getServerVersion()}",
            settings.findViewById<TextView>(R.id.server_text_view).text.toString())
        assertEquals("Версия приложения: ${BuildConfig.VERSION_NAME}",
            settings.findViewById<TextView>(R.id.app_version_text_view).text.toString())

        // Each legal text must hold exactly one ClickableSpan, and single() fails the test on none
        // or several. Tapping the span starts an ACTION_VIEW intent, and nextStartedActivity takes
        // it off the queue so the next link is read fresh.
        for ((id, url) in listOf(R.id.poTextView to "http://vendor.example/copyrights",
                R.id.licenceTextView to "http://vendor.example/EULA")) {
            val text = settings.findViewById<TextView>(id)
            (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java).single().onClick(text)
            val link = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals(url, link.dataString)
        }

        // Any view serves as the argument, because the handlers are called directly as bound
        // references; each must open the screen paired with it.
        val view = settings.findViewById<TextView>(R.id.server_text_view)
        for ((click, screen) in listOf(settings::profileButtonClicked to ProfileActivity::class.java,
                settings::helpButtonClicked to SupportActivity::class.java,
                settings::settingsButtonClicked to ConfigureSettingsActivity::class.java)) {
            click(view)
            assertEquals(screen.name, started())
        }
    }

    @Test
    fun preferencesAreStoredWhereTheCodeKeepsThemAndScanNowHandsOverThePeriod() {
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        val screen = launch<ConfigureSettingsActivity>()
        fun switch(id: Int) = screen.findViewById<SwitchMaterial>(id)
        // The list is typed explicitly so that getter references of different shapes fit one
        // function type. Each click must flip the stored value whatever it was before, so the
        // check holds for either default.
        for ((id, stored) in listOf<Pair<Int, () -> Boolean>>(R.id.scan_gallery_switch to UserConfig::isScanGalleryEnabled,
                R.id.showInNotificationCreateRemindSwitch to UserConfig::getShowInNotificationCreateRemind,
                R.id.makePhotoAgainSwitch to UserConfig::isMakePhotoAgainEnabled,
                R.id.photoCropSwitch to UserConfig::isScanModeAccurate)) {
            val before = stored()
            switch(id).performClick()
            assertEquals(!before, stored())
        }
        // The crop switch's label follows the stored scan mode, accurate or easy.
        assertEquals(screen.getString(if (UserConfig.isScanModeAccurate()) R.string.scan_mode_accurate else R.string.scan_mode_easy),
            switch(R.id.photoCropSwitch).text.toString())

        // background-scan notifications live in the profile, which syncs
        assertTrue(switch(R.id.showNotificationFromBgScanSwitch).isChecked)
        switch(R.id.showNotificationFromBgScanSwitch).performClick()
        // The flag is read from LocalStorageData, not UserConfig; the last step checks that it
        // also reaches the server account.
        assertFalse(LocalStorageData().profileData!!.notifyAboutNewBackgroundDocuments)

        val email = screen.findViewById<TextInputEditText>(R.id.email_buh_edit_text)
        val fio = screen.findViewById<TextInputEditText>(R.id.fio_buh_edit_text)
        // Focusing the FIO field takes focus away from the email field, and the FIO field is left
        // focused, a case that saving on back must still cover.
        email.requestFocus()
        email.setText("buh@example.com")
        fio.requestFocus()
        fio.setText("Ольга Бухгалтер")

        // scan now: the question, the period, and the scan handed to the service
        screen.findViewById<TextView>(R.id.scanGalleryNow).performClick()
        // Confirming the question opens a second dialog with the period choices; idling the looper
        // lets that dialog appear before it is looked up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The list is cleared just before the choice, so single() sees only the work that the
        // choice hands over.
        HandedWork.handed.clear()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val work = HandedWork.handed.single()
        assertEquals(ScanFilesJobService.SCAN_All, work.action)
        // Item 1 must hand over 28 days in seconds: 28 × 24 × 60 × 60 = 2,419,200.
        assertEquals(28 * 24 * 60 * 60, work.getIntExtra(Const.Extras.KEY_PERIOD, -1))

        // Leaving by back must finish the screen and store both accountant fields.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals("buh@example.com", UserConfig.getEmailAccountant())
        assertEquals("Ольга Бухгалтер", UserConfig.getFioAccountant())
        // Opening the home screen runs a sync, which carries the profile flag to the server; the
        // wait ends once the server account shows the flag as false.
        launch<SummaryActivity>()
        waitFor { !server.accountByPhone(phone).profile()["notifyAboutNewBackgroundDocuments"].asBoolean }
    }

    @Test
    fun saveKeepsTheAccountantFieldStillBeingEdited() {
        signedInUser()
        val screen = launch<ConfigureSettingsActivity>()
        val fio = screen.findViewById<TextInputEditText>(R.id.fio_buh_edit_text)
        fio.requestFocus()
        fio.setText("Ольга Бухгалтер")
        // Save is called while the FIO field still has focus, so its text must be stored without
        // any focus change.
        screen.saveButtonClicked(fio)
        assertTrue(screen.isFinishing)
        assertEquals("Ольга Бухгалтер", UserConfig.getFioAccountant())
    }

    @Test
    fun supportSendsTheMessageAndThanksAndAnEmptyMessageIsRefused() {
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        val support = launch<SupportActivity>()
        val message = support.findViewById<TextView>(R.id.messageEditText)
        // Whitespace alone counts as empty and is refused with a toast. The feedback list checked
        // later holds only the real message, which proves nothing was sent for the blank one.
        message.text = "   "
        support.sendMessageButtonClicked(message)
        assertEquals(support.getString(R.string.message_text_required), ShadowToast.getTextOfLatestToast())

        message.text = "Не открывается паспорт"
        support.sendMessageButtonClicked(message)
        // Sending runs off the main thread, and the thank-you dialog appears only once the backend
        // has answered.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(listOf("Не открывается паспорт"), server.accountByPhone(phone).feedbacks())
        assertEquals(support.getString(R.string.thanks_message_assepted),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Closing the dialog must finish the support screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(support.isFinishing)
    }
}
