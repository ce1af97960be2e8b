/*
 * Robolectric tests of the profile area: the profile screen with its navigation and logout, the
 * personal info form with its checks, date picker and sync to the server, password and phone
 * changes through their dialogs, and linking VK and Facebook accounts. Each test starts from a
 * fresh process state, signs a user in on the Backend server, changes the server account or the
 * local book, and then drives the activities through their click handlers or by clicking their
 * views. Dialogs, toasts and server updates arrive asynchronously, so they are awaited with
 * waitFor polling rather than asserted at once. The private helpers turn "wait for this dialog"
 * and "read the shown error" into single calls.
 */
package com.jalsatix.doki

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jalsatix.doki.helpers.SpaceCalculator
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.profile.AuthorizeActivity
import com.jalsatix.doki.ui.activity.profile.PersonalInfoActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.profile.TariffActivity
import com.jalsatix.doki.ui.dialogs.ConfirmPhoneDialog
import com.jalsatix.doki.ui.dialogs.EditPassDialog
import com.jalsatix.doki.ui.dialogs.EditPhoneDialog
import com.jalsatix.doki.ui.dialogs.UnbindAccountDialog
import com.vk.api.sdk.internal.VKInitProvider
import com.vk.api.sdk.ui.VKWebViewAuthActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Resetting the process state before and after every test keeps a signed-in user, stored
     * profile or pending sync from one test out of the next.
     */
    @Before
    fun setUp() = freshProcess()

    @After
    fun tearDown() = freshProcess()

    /**
     * Covers the profile screen's contents, each of its navigation handlers, the back buttons and
     * logout clearing the local book.
     */
    @Test
    fun profileShowsNameFilledDocumentsAndSpaceOpensItsScreensAndLogsOut() {
        val phone = Backend.newPhone()
        // Signs the user in and keeps the server-side account, so the test can change the profile
        // and documents on the server directly.
        val account = signedInUser(phone).accountByPhone(phone)
        // Lets the sign-in's own sync end before the server account is changed, so that syncNow
        // below is the sync that carries the name and passport to the app.
        settleSync()
        account.profile().apply { addProperty("firstName", "Иван"); addProperty("lastName", "Петров") }
        account.putPassport()
        syncNow()

        val profile = launch<ProfileActivity>()
        // The expected text has two spaces between first and last name, which is how the screen
        // joins these two names.
        assertEquals("Иван  Петров", profile.findViewById<TextView>(R.id.personal_name_textview).text.toString())
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.userStatContainer).visibility)
        // One passport on the account gives a count of one filled document.
        assertEquals("Вы заполнили 1 документ", profile.findViewById<TextView>(R.id.userStatTV).text.toString())
        // The shown used space must match a fresh SpaceCalculator run over the same files
        // directory, so this holds whatever files the sync wrote.
        assertEquals("Занято: " + SpaceCalculator().getFilesSizeIn(profile.filesDir),
            profile.findViewById<TextView>(R.id.personalSpaceUsedTextview).text.toString())

        // The click handlers only receive a view as their argument, so any view from the screen
        // serves for all of them.
        val view = profile.findViewById<View>(R.id.personal_name_textview)
        // Each pair maps a handler to the activity it must start; started() is compared with the
        // class name, so every handler must start exactly the listed screen.
        for ((click, screen) in listOf(profile::notificationImageButtonClicked to HistoryActivity::class.java,
                profile::personalInfoTextViewClicked to PersonalInfoActivity::class.java,
                profile::authorizeTextViewClicked to AuthorizeActivity::class.java,
                profile::paymentsTextViewClicked to TariffActivity::class.java)) {
            click(view)
            assertEquals(screen.name, started())
        }
        // The tariff screen is launched on its own here, because the handler above only records a
        // start intent and creates no activity.
        val tariffs = launch<TariffActivity>()
        tariffs.backButtonClicked(view)
        assertTrue(tariffs.isFinishing)

        // Back from the profile goes explicitly to the summary screen and finishes the profile,
        // rather than only popping the stack.
        profile.backButtonClicked(view)
        assertEquals(SummaryActivity::class.java.name, started())
        assertTrue(profile.isFinishing)

        // Syncs are allowed to end before logout, so the checks below read the state logout left
        // and not one written back by a sync still running.
        settleSync()
        profile.logOutTextViewClicked(view)
        assertEquals(LoginActivity::class.java.name, started())
        // Logout must reset the first-sync flag, empty the document packs and drop the profile
        // data in a newly read LocalStorageData.
        assertFalse(LocalStorageData().firstSyncCompleted)
        assertTrue(LocalStorageData().documentPacks.isEmpty())
        assertNull(LocalStorageData().profileData)
    }

    /**
     * Covers the form's required-field and date checks, the date picker, saving locally and on the
     * server, and the leave-without-saving question.
     */
    @Test
    fun personalInfoIsCheckedSavedAndSyncedToTheServer() {
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        val info = launch<PersonalInfoActivity>()
        val firstName = info.findViewById<TextInputEditText>(R.id.first_name_edit_text)
        val date = info.findViewById<TextInputEditText>(R.id.dateEditText)
        val dateField = info.findViewById<TextInputLayout>(R.id.dateTextField)
        // The handler only receives this view as its argument; the form is read from the
        // activity's own fields.
        val save = info.findViewById<View>(R.id.first_name_edit_text)

        // With the first name still empty, saving sets the field_required error on it.
        info.savePersonalInfoButtonClicked(save)
        assertEquals(info.getString(R.string.field_required), firstName.error.toString())
        firstName.setText("Анна")
        info.findViewById<TextInputEditText>(R.id.second_name_edit_text).setText("Смирнова")
        info.findViewById<TextInputEditText>(R.id.patronymic_edit_text).setText("Игоревна")
        // 31.02.1990 is a day February never has, so saving sets incorrect_date on the date layout
        // and leaves the activity open.
        date.setText("31.02.1990")
        info.savePersonalInfoButtonClicked(save)
        assertEquals(info.getString(R.string.incorrect_date), dateField.error.toString())
        assertFalse(info.isFinishing)

        // the birth date from the date picker: a day of the shown month, then OK
        dateField.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        // Idling the main looper lets the picker fragment be added and its dialog shown before it
        // is looked up.
        ShadowLooper.idleMainLooper()
        @Suppress("UNCHECKED_CAST")
        val picker = info.supportFragmentManager.fragments.single { it is MaterialDatePicker<*> } as MaterialDatePicker<Long>
        // The decor view is laid out so the calendar grid has child views to click.
        val pickerView = laidOut(picker.dialog!!.window!!.decorView)
        // The month grid is found by its class's simple name among all descendants rather than by
        // a type check.
        val month = descendants(pickerView).first { it.javaClass.simpleName == "MaterialCalendarGridView" } as AdapterView<*>
        // Clicks the grid cell at adapter position 20, which the picker records as its selection.
        month.performItemClick(null, 20, 0)
        pickerView.findViewById<Button>(com.google.android.material.R.id.confirm_button).performClick()
        ShadowLooper.idleMainLooper()
        // After confirming, the selection is non-null, and the field must show it formatted by
        // toStringDate with the date error cleared.
        val picked = picker.selection!!
        assertEquals(picked.toStringDate(), date.text.toString())
        assertNull(dateField.error)

        info.findViewById<RadioGroup>(R.id.userGenderRadioGroup).check(R.id.female_radio_button)
        // Spinner position 2 is the entry the assertion below expects saved as the country.
        info.findViewById<Spinner>(R.id.userCountrySpinner).setSelection(2)
        syncDue()
        info.savePersonalInfoButtonClicked(save)
        // A valid save finishes the activity at once; the server update follows asynchronously.
        assertTrue(info.isFinishing)
        val saved = LocalStorageData().profileData!!
        // The female radio button is stored as isMale false.
        assertEquals(listOf("Анна", "Смирнова", "Игоревна", false, "Казахстан"),
            listOf(saved.firstName, saved.lastName, saved.patronymicName, saved.isMale, saved.country))
        // The server profile is polled until the new first name arrives, and only then are the
        // other fields compared.
        waitFor { server.accountByPhone(phone).profile()["firstName"]?.asString == "Анна" }
        val onServer = server.accountByPhone(phone).profile()
        // The server must hold the same date string as the local profile, together with the
        // country and gender.
        assertEquals(listOf(saved.dateOfBirthday, "Казахстан", false),
            listOf(onServer["dateOfBirthday"].asString, onServer["country"].asString, onServer["isMale"].asBoolean))

        // leaving with nothing changed asks nothing
        val unchanged = launch<PersonalInfoActivity>()
        // With no field changed, back finishes the activity without any question.
        unchanged.onBackPressed()
        assertTrue(unchanged.isFinishing)

        // leaving with an unsaved edit asks first
        val again = launch<PersonalInfoActivity>()
        // The reopened form is filled from the saved local profile.
        assertEquals("Анна", again.findViewById<TextView>(R.id.first_name_edit_text).text.toString())
        again.findViewById<TextInputEditText>(R.id.first_name_edit_text).setText("Мария")
        again.onBackPressed()
        // An unsaved edit makes back show an alert instead of finishing.
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(again.isFinishing)
        // The negative answer leaves without saving, so the stored first name stays "Анна" and not
        // "Мария".
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(again.isFinishing)
        assertEquals("Анна", LocalStorageData().profileData!!.firstName)

        // an emptied birth date is saved as none
        val cleared = launch<PersonalInfoActivity>()
        // An empty date field passes the date check, and saving stores no birth date at all.
        cleared.findViewById<TextInputEditText>(R.id.dateEditText).setText("")
        cleared.savePersonalInfoButtonClicked(save)
        assertNull(LocalStorageData().profileData!!.dateOfBirthday)
    }

    /**
     * Polls until the latest dialog is of type D and showing, then returns it; reified D is what
     * makes the is check on the generic type possible.
     */
    private inline fun <reified D : Dialog> dialog(): D {
        waitFor { ShadowDialog.getLatestDialog().let { it is D && it.isShowing } }
        return ShadowDialog.getLatestDialog() as D
    }

    /**
     * Sets the text of the TextView with the given id inside this dialog.
     */
    private fun Dialog.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * Waits for a showing alert that has a message, returns the message and dismisses the alert,
     * so the next call has to wait for a new one instead of reading the same alert again.
     */
    private fun errorShown(): String {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message != null } == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().also {
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
    }

    /**
     * Signs in directly through the REST client; blockingFirst rethrows a failed request, and any
     * exception counts as a rejected password.
     */
    private fun signsIn(phone: String, password: String) = try {
        DokiDefaultClient.create(UserConfig.getServerUrl()).authByPhone(phone, password).blockingFirst(); true
    } catch (e: Exception) {
        false
    }

    /**
     * Changing the password must fail with a wrong old password and succeed with the right one.
     */
    @Test
    fun changePasswordChecksTheOldOne() {
        val phone = Backend.newPhone()
        signedInUser(phone, "secret1")
        val account = launch<AuthorizeActivity>()

        account.findViewById<View>(R.id.editPassButton).performClick()
        dialog<EditPassDialog>().apply {
            type(R.id.oldPassEditText, "wrong1"); type(R.id.newPassEditText, "secret2"); type(R.id.newPassEditText2, "secret2")
            findViewById<View>(R.id.changeBtn).performClick()
        }
        // The wrong old password is reported in an alert, and the stored password is still
        // secret1.
        assertEquals("Неверный текущий пароль", errorShown())
        assertEquals(true, signsIn(phone, "secret1"))

        account.findViewById<View>(R.id.editPassButton).performClick()
        dialog<EditPassDialog>().apply {
            type(R.id.oldPassEditText, "secret1"); type(R.id.newPassEditText, "secret2"); type(R.id.newPassEditText2, "secret2")
            findViewById<View>(R.id.changeBtn).performClick()
        }
        waitFor { ShadowToast.getTextOfLatestToast() == account.getString(R.string.password_changed) }
        // After the change, only the new password signs in: for example, secret1 gives false and
        // secret2 gives true.
        assertEquals(listOf(false, true), listOf(signsIn(phone, "secret1"), signsIn(phone, "secret2")))
    }

    /**
     * Changing the phone must reject a wrong SMS code and accept the one the server sent to the
     * new number.
     */
    @Test
    fun changePhoneConfirmsTheCodeSentToTheNewNumber() {
        val phone = Backend.newPhone()
        val server = signedInUser(phone)
        val account = launch<AuthorizeActivity>()
        val shown = account.findViewById<TextView>(R.id.phone_number_tv)
        // The screen shows the number with a space added before "(" and after ")", so "(900)" in
        // the number is expected as " (900) ".
        assertEquals(phone.replace("(", " (").replace(")", ") "), shown.text.toString())
        val newPhone = Backend.newPhone()

        // Opens the change-number dialog, types the new number's digits without the first one,
        // submits, and returns the confirmation dialog that follows.
        fun askCode(): ConfirmPhoneDialog {
            account.findViewById<View>(R.id.changeNumberBtn).performClick()
            dialog<EditPhoneDialog>().apply {
                // If the new number's digits were 79001234567, the field would get 9001234567.
                type(R.id.newPhoneEditText, newPhone.filter { it.isDigit() }.drop(1))
                findViewById<View>(R.id.changeBtn).performClick()
            }
            return dialog()
        }

        val code = askCode()
        val sent = server.lastSmsCode(newPhone)
        // Whatever code was sent, the typed code differs from it: 0000 is answered with 1111, and
        // any other code with 0000.
        code.type(R.id.smsCodeEditText, if (sent == "0000") "1111" else "0000")
        code.findViewById<View>(R.id.changeBtn).performClick()
        assertEquals("Неверный код подтверждения", errorShown())

        // A second request opens a new confirmation dialog, and the code typed is the latest one
        // the server sent.
        askCode().apply {
            type(R.id.smsCodeEditText, server.lastSmsCode(newPhone))
            findViewById<View>(R.id.changeBtn).performClick()
        }
        waitFor { ShadowToast.getTextOfLatestToast() == account.getString(R.string.number_changed) }
        assertEquals(newPhone.replace("(", " (").replace(")", ") "), shown.text.toString())
        // The account found by the current auth token must be the very object now found by the new
        // number, so the number moved on that account.
        assertSame(server.accountByToken(UserConfig.getAuthToken()), server.accountByPhone(newPhone))
    }

    @Test
    fun linkAndUnlinkVkAndFacebookThroughTheirSdks() {
        // Android creates the manifest's providers at start, VK's init provider among them; Robolectric on request
        Robolectric.setupContentProvider(VKInitProvider::class.java, "com.jalsatix.doki.VKInitProvider")
        // This test needs a signed-in user but not the phone.
        signedInUser()
        val account = launch<AuthorizeActivity>()
        val vk = account.findViewById<TextView>(R.id.vkAccTV)
        val fb = account.findViewById<TextView>(R.id.fbAccTV)
        // The binding rows appear once the account's bindings are loaded, and only then can both
        // be checked as unbound.
        waitFor { account.findViewById<View>(R.id.vkContainer).visibility == View.VISIBLE }
        assertEquals(account.getString(R.string.no_binding), vk.text.toString())
        assertEquals(account.getString(R.string.no_binding), fb.text.toString())

        // VK: the SDK's sign-in screen answers with the token data it read from the redirect
        account.findViewById<View>(R.id.bindVkBtn).performClick()
        // The bind button starts the VK SDK's web sign-in screen for a result; the test answers it
        // in place of that screen.
        val vkLogin = shadowOf(account).nextStartedActivityForResult
        assertEquals(VKWebViewAuthActivity::class.java.name, vkLogin.intent.component!!.className)
        shadowOf(account).receiveResult(vkLogin.intent, Activity.RESULT_OK,
            Intent().putExtra("extra-token-data", "access_token=vk-token-42&expires_in=0&user_id=42"))
        waitFor { vk.text.toString() == "ID: vk-token-42" }

        // Facebook: FacebookActivity answers with its LoginClient.Result for the request it was given
        account.findViewById<View>(R.id.bindFbBtn).performClick()
        val fbLogin = shadowOf(account).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, fbLogin.intent.component!!.className)
        // The login request is read from the started intent, so the result built below answers the
        // request the SDK actually made.
        val request = fbLogin.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token-7", FacebookSdk.getApplicationId(), "7", listOf("public_profile", "email"),
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // The result is built through LoginClient.Result's createTokenResult, reached by
        // reflection with isAccessible set, for the request above and a token with id fb-token-7.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        shadowOf(account).receiveResult(fbLogin.intent, Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
        waitFor { fb.text.toString() == "ID: fb-token-7" }

        // With VK bound, the same button opens the unbind dialog, and confirming it brings back
        // the no_binding text.
        account.findViewById<View>(R.id.bindVkBtn).performClick()
        dialog<UnbindAccountDialog>().findViewById<View>(R.id.changeBtn).performClick()
        waitFor { vk.text.toString() == account.getString(R.string.no_binding) }
        account.findViewById<View>(R.id.bindFbBtn).performClick()
        dialog<UnbindAccountDialog>().findViewById<View>(R.id.changeBtn).performClick()
        waitFor { fb.text.toString() == account.getString(R.string.no_binding) }
    }

    /**
     * Lists the view and all of its descendants depth first, each parent before its children; a
     * plain View contributes only itself.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()
}
