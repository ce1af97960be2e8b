/*
 * Robolectric tests of registration: the full path from the login screen through the form, the SMS
 * code and loading to the home screen, and the form's own checks. Each started screen is built
 * from the intent the previous screen started, so the flow follows the app's own navigation. The
 * server account and the local profile are checked after each step.
 */
package com.jalsatix.doki

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.intro.SendSmsActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.intro.registration.RegistrationActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import org.junit.After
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
class RegistrationTest {
    /**
     * Re-read on every use, so it always returns the current application's shadow.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before fun setUp() = freshProcess()
    /**
     * Teardown waits for syncs to settle rather than resetting, so no sync from the test is still
     * running when the next one starts.
     */
    @After fun tearDown() = settleSync()

    /**
     * Fills every form field; the email is always the same fixed address, and the phone goes
     * through typed() before it is entered.
     */
    private fun RegistrationActivity.fill(name: String, phone: String, pass: String, confirmation: String) {
        type(R.id.nameEditText, name)
        type(R.id.phoneEditText, typed(phone))
        type(R.id.emailEditText, "ivan@example.com")
        type(R.id.passwordEditText, pass)
        type(R.id.passwordConfirmationEditText, confirmation)
    }

    /**
     * Returns the field's error text, or null when it shows none.
     */
    private fun RegistrationActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    /**
     * A full registration must send the form to the server and, after the SMS code, sign in and
     * load the home screen.
     */
    @Test
    fun registrationSendsTheFormAndSignsInAfterTheSmsCode() {
        val phone = Backend.newPhone()
        val server = useBackend()
        launch<LoginActivity>().click("Регистрация")
        // The form is built from the intent the login screen started when "Регистрация" was
        // clicked.
        val form = Robolectric.buildActivity(RegistrationActivity::class.java, nextIntent()).setup().get()
        form.fill("Иван Петров", phone, "secret1", "secret1")
        form.findViewById<CheckBox>(R.id.agreeWithTermsCheckBox).isChecked = true
        form.click("Зарегистрироваться")

        val smsScreen = nextIntent()
        assertEquals(SendSmsActivity::class.java.name, smsScreen.component!!.className)
        assertEquals(phone, smsScreen.getStringExtra("phone"))
        // Registration has created the server account with the form's email before any SMS code is
        // entered.
        assertEquals("ivan@example.com", server.accountByPhone(phone).profile()["email"].asString)
        val sms = Robolectric.buildActivity(SendSmsActivity::class.java, smsScreen).setup().get()
        sms.type(R.id.smscodeEditText, server.lastSmsCode(phone))
        sms.click("Отправить")
        val loading = nextIntent()
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        // The loading screen runs its setup, and it must then move on to the summary with the
        // registered name in the local profile.
        Robolectric.buildActivity(LoadingActivity::class.java, loading).setup()
        assertEquals(SummaryActivity::class.java.name, nextScreen())
        assertEquals("Иван Петров", LocalStorageData().profileData!!.fullName)
    }

    /**
     * The form's checks must block sending until name, password confirmation and the terms
     * checkbox are all right.
     */
    @Test
    fun theFormsOwnChecksHoldAndTheTermsLinkOpens() {
        val phone = Backend.newPhone()
        val server = useBackend()
        val form = launch<RegistrationActivity>()
        form.fill("", phone, "secret1", "secret1")
        form.click("Зарегистрироваться")
        // An empty name is rejected on the name field itself.
        assertEquals("Поле не может быть пустым", form.error(R.id.nameEditText))

        form.fill("Иван Петров", phone, "secret1", "secret2")
        form.click("Зарегистрироваться")
        // Mismatched passwords are reported on the confirmation field.
        assertEquals("Пароли не совпадают", form.error(R.id.passwordConfirmationEditText))

        form.fill("Иван Петров", phone, "secret1", "secret1")
        form.click("Зарегистрироваться")
        // With valid fields but the terms unchecked, only a toast is shown: no server account
        // exists and no screen is started.
        assertEquals("Примите пользовательское соглашение", ShadowToast.getTextOfLatestToast())
        assertNull(server.accountByPhone(phone))
        assertNull(app.nextStartedActivity)

        val terms = form.findViewById<TextView>(R.id.termsTextView)
        // The terms text must hold exactly one clickable span, and clicking it starts an
        // ACTION_VIEW intent.
        val link = (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(terms)
        assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity.action)
    }
}
