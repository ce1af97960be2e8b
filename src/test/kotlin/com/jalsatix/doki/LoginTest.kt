/*
 * Robolectric tests of signing in from the login screen against the test backend. One test covers
 * a phone-and-password sign-in that must pass an SMS code step, and the other covers demo mode.
 * Each test starts from freshProcess and ends by settling syncs. The screens are chained by hand:
 * the intent each screen starts is taken with nextIntent and built into the next activity. A wrong
 * password and a wrong code are tried first, each checked by its toast and by no screen being
 * started.
 */
package com.jalsatix.doki

import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.intro.SendSmsActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A getter, so each use wraps the application Robolectric made for the current test.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before fun setUp() = freshProcess()
    /**
     * Waits out the sync that LoadingActivity starts, so it does not run into the next test.
     */
    @After fun tearDown() = settleSync()

    @Test
    fun phoneAndPasswordSignInConfirmsTheSmsCodeAndSyncs() {
        val phone = Backend.newPhone()
        // Registered but not signed in, so the login screen is the only way in.
        val server = registered(phone)
        val login = launch<LoginActivity>()
        login.type(R.id.phoneEditText, typed(phone))
        login.type(R.id.passwordEditText, "wrong")
        login.click("Войти")
        waitFor { ShadowToast.showedToast("Неверный номер телефона или пароль") }
        // A refused password must leave the user on the login screen.
        assertNull(app.nextStartedActivity)

        login.type(R.id.passwordEditText, "secret1")
        login.click("Войти")
        val smsScreen = nextIntent()
        assertEquals(SendSmsActivity::class.java.name, smsScreen.component!!.className)
        assertEquals(phone, smsScreen.getStringExtra("phone"))

        val sms = Robolectric.buildActivity(SendSmsActivity::class.java, smsScreen).setup().get()
        // The code the backend recorded for this phone. Appending a digit gives a code that cannot
        // match.
        val code = server.lastSmsCode(phone)
        sms.type(R.id.smscodeEditText, code + "0")
        sms.click("Отправить")
        waitFor { ShadowToast.showedToast("Неверный код подтверждения") }
        assertNull(app.nextStartedActivity)

        sms.type(R.id.smscodeEditText, code)
        sms.click("Отправить")
        val loading = nextIntent()
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        // The token stored after the code step must belong to this phone's account.
        assertEquals(server.accountByPhone(phone), server.accountByToken(UserConfig.getAuthToken()))
        Robolectric.buildActivity(LoadingActivity::class.java, loading).setup()
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        // After the loading screen's sync, the stored profile keeps the phone as +7 followed by
        // the ten typed digits.
        assertEquals("+7" + typed(phone), LocalStorageData().profileData!!.phoneNumber)
    }

    @Test
    fun demoModeSignsInWithADemoAccountAndSyncs() {
        val server = useBackend()
        launch<LoginActivity>().click("Продолжить без регистрации")
        val loading = nextIntent()
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        // Demo mode leaves the user marked as not registered. Even so, the user holds a token that
        // the backend maps to an account carrying the demo name.
        assertTrue(UserConfig.isNotRegistered())
        assertEquals("Демо-пользователь", server.accountByToken(UserConfig.getAuthToken()).profile()["fullName"].asString)
        Robolectric.buildActivity(LoadingActivity::class.java, loading).setup()
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        assertEquals("Демо-пользователь", LocalStorageData().profileData!!.fullName)
    }
}
