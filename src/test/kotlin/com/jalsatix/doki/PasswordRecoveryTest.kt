/*
 * A Robolectric test of password recovery against the test backend, walking four screens in order:
 * phone, SMS code, new password and success. It ends by signing in again with the new password.
 * Each step's activity is built by hand from the intent the previous step started, which
 * nextIntent returns. A wrong code is tried first and must show a toast and start nothing.
 * Reaching the SMS screen on the final sign-in is the proof that the backend accepted the new
 * password.
 */
package com.jalsatix.doki

import com.jalsatix.doki.ui.activity.intro.SendSmsActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.intro.password.PasswordRecoveryInputNewPasswordActivity
import com.jalsatix.doki.ui.activity.intro.password.PasswordRecoveryInputPhoneActivity
import com.jalsatix.doki.ui.activity.intro.password.PasswordRecoveryInputSmsActivity
import com.jalsatix.doki.ui.activity.intro.password.PasswordRecoverySuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryTest {
    @Before fun setUp() = freshProcess()

    @Test
    fun aNewPasswordSetBySmsCodeThenSignsIn() {
        val phone = Backend.newPhone()
        // Registered with the default password, which this test replaces.
        val server = registered(phone)
        launch<LoginActivity>().click("Забыли пароль?")
        // setup() takes the activity through create, start and resume, so its fields accept typed
        // text.
        val phoneStep = Robolectric.buildActivity(PasswordRecoveryInputPhoneActivity::class.java, nextIntent()).setup().get()
        phoneStep.type(R.id.phoneEditText, typed(phone))
        phoneStep.click("Получить код")

        val smsScreen = nextIntent()
        assertEquals(PasswordRecoveryInputSmsActivity::class.java.name, smsScreen.component!!.className)
        assertEquals(phone, smsScreen.getStringExtra("phone"))
        val smsStep = Robolectric.buildActivity(PasswordRecoveryInputSmsActivity::class.java, smsScreen).setup().get()
        val code = server.lastSmsCode(phone)
        // An extra digit gives a code that cannot match the one the backend sent.
        smsStep.type(R.id.sms_edit_text, code + "0")
        smsStep.click("Продолжить")
        waitFor { ShadowToast.showedToast("Неверный код подтверждения") }
        // A wrong code must keep the user on the code screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        smsStep.type(R.id.sms_edit_text, code)
        smsStep.click("Продолжить")

        val passwordStep = Robolectric.buildActivity(PasswordRecoveryInputNewPasswordActivity::class.java, nextIntent()).setup().get()
        passwordStep.type(R.id.passwordEditText, "newSecret")
        passwordStep.type(R.id.password_confirmation_edit_text, "newSecret")
        // Both fields hold the same text, so the change goes ahead.
        passwordStep.click("Сменить пароль")
        val success = nextIntent()
        assertEquals(PasswordRecoverySuccessActivity::class.java.name, success.component!!.className)
        // The success screen's sign-in button leads back to the login screen.
        Robolectric.buildActivity(PasswordRecoverySuccessActivity::class.java, success).setup().get().click("Войти")

        val login = Robolectric.buildActivity(LoginActivity::class.java, nextIntent()).setup().get()
        login.type(R.id.phoneEditText, typed(phone))
        login.type(R.id.passwordEditText, "newSecret")
        login.click("Войти")
        // The password step succeeded, so the new password now passes; the code step after it is
        // what LoginTest covers.
        assertEquals(SendSmsActivity::class.java.name, nextScreen())
    }
}
