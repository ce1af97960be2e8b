/*
 * First recovery step, where the user enters a phone number into a masked field. A click stores
 * the number with its spaces removed in phoneNumber and asks the view model to verify it. The
 * state observer later reads that same field to pass the number as the "phone" extra to the SMS
 * screen. The stored value therefore has to be set before the request, and it is, within the click
 * handler.
 */
package com.jalsatix.doki.ui.activity.intro.password

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.vm.ViewModelState

import kotlinx.android.synthetic.main.activity_password_recovery_input_phone.*

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class PasswordRecoveryInputPhoneActivity : BaseActivity() {
    var phoneNumber: String? = null
    lateinit var viewModel: PassRecoveryVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_recovery_input_phone)
        viewModel = ViewModelProvider(this).get(PassRecoveryVM::class.java)
        lifecycle.addObserver(viewModel)
        // The success branch reads phoneNumber when the state arrives, so it sends the value
        // stored by the most recent click.
        viewModel.vmState.observe(this, Observer {
            when (it) {
                is ViewModelState.SuccessWithoutResult -> {
                    hideProgressBar()
                    val intent = Intent(this, PasswordRecoveryInputSmsActivity::class.java)
                    intent.putExtra("phone", phoneNumber)
                    startActivity(intent)
                }
                is ViewModelState.ProgressState -> showProgressBar()
                is ViewModelState.ErrorState -> {
                    hideProgressBar()
                    toast(text = it.errorText)
                }
                else -> {}
            }
        })
        setupPhoneEditText()
    }

    private fun setupPhoneEditText() {
        // The mask uses the library's predefined Russian phone slots and, being terminated, takes
        // no input beyond those slots.
        val phoneFormat = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)
        val formatWatcher = MaskFormatWatcher(phoneFormat)
        formatWatcher.installOn(phoneEditText)
        // Text is inserted only when the field gains focus while blank. A field that already holds
        // text is left as it is.
        phoneEditText.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && phoneEditText.text!!.isBlank()) {
                phoneEditText.setText("l")
            }
        })
    }

    fun sendRecoveryRequestButtonClicked(view: View) {
        // Trimming and then removing every space drops the spaces the mask adds; for example "+7
        // 912 345" becomes "+7912345". Any other characters stay.
        phoneNumber = phoneEditText.text!!.toString().trim().replace(" ", "")
        when {
            // The empty check runs after the spaces are removed, so input made only of spaces
            // counts as empty.
            phoneNumber!!.isEmpty() -> phoneEditText.error = "Поле не может быть пустым"
            else -> viewModel.verifyUser(phoneNumber!!)
        }
    }

    fun backButtonClicked(view: View) {
        // This only closes the screen. The new-password screen, by contrast, starts the login
        // screen on back.
        finish()
    }
}
