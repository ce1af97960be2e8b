/*
 * Last recovery step, where the user enters a new password. The phone number and SMS code come
 * from the intent extras "phone" and "CODE". A button click checks both password fields and both
 * extras, then calls restorePassword. The activity observes the view model's states to show
 * progress, show error text or open the success screen. Back always leads to the login screen
 * instead of the previous step.
 */
package com.jalsatix.doki.ui.activity.intro.password

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.vm.ViewModelState

class PasswordRecoveryInputNewPasswordActivity : BaseActivity() {

    lateinit var viewModel: PassRecoveryVM

    /**
     * Both stay null when the launching intent lacked the extra. They are checked only when the
     * button is clicked.
     */
    var smsCode: String? = null
    var phoneNumber: String? = null

    private lateinit var passwordEditText : EditText
    private lateinit var passwordConfirmationEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery_input_new_password)

        smsCode = intent.getStringExtra("CODE")
        phoneNumber = intent.getStringExtra("phone")

        passwordEditText = findViewById(R.id.passwordEditText)
        passwordConfirmationEditText = findViewById(R.id.password_confirmation_edit_text)

        // The view model is scoped to this activity, so it outlives configuration changes but is
        // not shared with the other recovery screens.
        viewModel = ViewModelProvider(this).get(PassRecoveryVM::class.java)
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this, Observer {
            when (it) {
                is ViewModelState.SuccessWithoutResult -> {
                    hideProgressBar()
                    // This activity is not finished here, so it stays on the back stack below the
                    // success screen.
                    startActivity(Intent(this, PasswordRecoverySuccessActivity::class.java))
                }
                is ViewModelState.ProgressState -> showProgressBar()
                is ViewModelState.ErrorState -> {
                    hideProgressBar()
                    toast(text = it.errorText)
                }
                else -> {}
            }
        })
    }

    fun changePasswordButtonClicked(view: View) {
        // Both values are trimmed before they are compared and sent, so " abc " and "abc" count as
        // matching and "abc" is submitted.
        val password = passwordEditText.text.toString().trim()
        val passwordConfirmation = passwordConfirmationEditText.text.toString().trim()

        // Only the first field is checked for emptiness. A filled password with an empty
        // confirmation fails the match check below instead.
        if (password.isEmpty()) {
            passwordEditText.error = "Поле не может быть пустым"
            return
        }

        if (password != passwordConfirmation) {
            passwordConfirmationEditText.error = "Пароли не совпадают"
            return
        }

        // Copying the mutable property to a local val lets the null check smart-cast it to
        // non-null for the call below.
        val phoneNumber = this.phoneNumber

        if (phoneNumber == null) {
            toast(text = "Не передан телефон")
            return
        }

        val smsCode = this.smsCode

        if (smsCode == null) {
            toast(text = "Не передан SMS код")
            return
        }

        viewModel.restorePassword(phoneNumber = phoneNumber, code = smsCode, newPass = password)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * The previous steps are skipped: the login screen is started and this activity is finished.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
