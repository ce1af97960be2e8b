/*
 * Collects the SMS code for password recovery and asks PassRecoveryVM to check it against the
 * phone number passed in the "phone" extra. The activity observes the view model's vmState.
 * Progress shows the spinner. An error hides the spinner and toasts the text. SuccessWithoutResult
 * opens the new-password screen with the phone and the code that was sent. Back always returns to
 * LoginActivity instead of the previous screen.
 */
package com.jalsatix.doki.ui.activity.intro.password

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.vm.ViewModelState

/**
 * Second step of password recovery. Takes the SMS code for the phone from the "phone" extra and,
 * on SuccessWithoutResult, forwards both to the new-password screen.
 */
class PasswordRecoveryInputSmsActivity : BaseActivity() {

    lateinit var viewModel: PassRecoveryVM
    /**
     * Holds the code from the latest button press. The value forwarded on success is therefore the
     * one from the most recent press, not what the field holds at that moment.
     */
    var smsCode: String? = null
    var phoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery_input_sms)

        this.viewModel = ViewModelProvider(this).get(PassRecoveryVM::class.java)
        // The view model is registered as an observer of this activity's lifecycle in addition to
        // being observed through vmState.
        this.lifecycle.addObserver(this.viewModel)
        this.viewModel.vmState.observe(this, object : Observer<ViewModelState> {
            override fun onChanged(state: ViewModelState?) {
                if (state is ViewModelState.SuccessWithoutResult) {
                    hideProgressBar()
                    val intent =
                        Intent(this@PasswordRecoveryInputSmsActivity, PasswordRecoveryInputNewPasswordActivity::class.java)
                    intent.putExtra("phone", phoneNumber)
                    intent.putExtra("CODE", smsCode)
                    startActivity(intent)
                } else if (state is ViewModelState.ProgressState) {
                    showProgressBar()
                } else if (state is ViewModelState.ErrorState) {
                    hideProgressBar()
                    this@PasswordRecoveryInputSmsActivity.toast(state.errorText)
                }
            }
        })

        // Read once at creation. If the extra is absent, this stays null and every button press
        // stops at the toast below before any request is made.
        this.phoneNumber = intent.getStringExtra("phone")
    }

    fun sendRecoverySmsButtonClicked(view: View) {
        val editTextWithSms = this.findViewById<TextInputEditText>(R.id.sms_edit_text)
        this.smsCode = editTextWithSms.text.toString()

        if (this.smsCode.isNullOrEmpty()) {
            editTextWithSms.error = "Поле не может быть пустым"
            return
        }
        if (this.phoneNumber == null) {
            this.toast("Не передан телефон")
            return
        }

        // Both values are non-null here because the two checks above return first. The outcome
        // arrives later through vmState, not as a return value.
        this.viewModel.verifyUser(this.phoneNumber!!, this.smsCode!!)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Starts LoginActivity and finishes this one, so back never returns to the previous recovery
     * step. The on-screen back button takes the same path.
     */
    override fun onBackPressed() {
        val intent = Intent(this@PasswordRecoveryInputSmsActivity, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
