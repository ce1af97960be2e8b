/*
 * Validates the registration form and, once every check passes, hands name, phone, email and
 * password to RegistrationVM.register. The phone field is formatted live by a decoro mask, and the
 * terms line is turned into a clickable link. When SuccessRegistrationRequest arrives, the vmState
 * observer forwards the phone and pass fields to SendSmsActivity. Those fields must therefore be
 * set by registrationButtonClicked before the request starts. The terms checkbox is cleared in
 * onStop, so acceptance holds only for the current visit.
 */
package com.jalsatix.doki.ui.activity.intro.registration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.klinker.android.link_builder.Link
import com.klinker.android.link_builder.LinkBuilder
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.SendSmsActivity
import com.jalsatix.doki.ui.vm.ViewModelState
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class RegistrationActivity : BaseActivity() {

    /**
     * A terminated mask built from the predefined Russian phone-number slots. The watcher below
     * applies it to the phone field as the user types.
     */
    val mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)
    val watcher = MaskFormatWatcher(mask)
    /**
     * Written by registrationButtonClicked and read by the vmState observer, which sends them as
     * the "phone" and "pass" extras to the SMS step.
     */
    var phone: String = ""
    var pass: String = ""

    lateinit var viewModel: RegistrationVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        this.viewModel = ViewModelProvider(this).get(RegistrationVM::class.java)
        this.lifecycle.addObserver(this.viewModel)
        // ProgressState shows the spinner. Success and error both hide it, and any other state is
        // ignored.
        this.viewModel.vmState.observe(this,
            Observer { state ->
                when (state) {
                    is ViewModelState.SuccessRegistrationRequest -> {
                        this.hideProgressBar()
                        val intent = Intent(this@RegistrationActivity, SendSmsActivity::class.java)
                        intent.putExtra("phone", phone)
                        intent.putExtra("pass", pass)
                        startActivity(intent)
                    }
                    is ViewModelState.ProgressState -> this.showProgressBar()
                    is ViewModelState.ErrorState -> {
                        this.hideProgressBar()
                        toast(state.errorText)
                    }
                    else -> {}
                }
            })

        setupPhoneEditText()

        // The link text is first inserted into the agree_with format string. LinkBuilder then
        // looks for that same text inside the TextView to make it clickable, so both must use
        // terms_of_use_link.
        findViewById<TextView>(R.id.termsTextView).text =
            getString(R.string.agree_with, getString(R.string.terms_of_use_link))
        LinkBuilder.on(findViewById<TextView>(R.id.termsTextView))
            .addLink(
                Link(getString(R.string.terms_of_use_link))
                    .setTextColor(ContextCompat.getColor(this, R.color.white))
                    .setUnderlined(true)
                    .setHighlightAlpha(0f)
                    .setBold(false)
                    .setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/EULA"))) }
            )
            .build()
    }

    /**
     * Opening the terms link starts another activity and stops this one. On return the box is
     * unchecked, and the user must tick it again before registering.
     */
    override fun onStop() {
        super.onStop()
        findViewById<AppCompatCheckBox>(R.id.agreeWithTermsCheckBox).isChecked = false
    }

    private fun setupPhoneEditText() {
        val phoneEditText = findViewById<TextInputEditText>(R.id.phoneEditText)
        watcher.installOn(phoneEditText)
        phoneEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Only a blank field is changed when it gains focus. Any text already there is
                // left as it is.
                if (hasFocus && phoneEditText.text!!.isBlank()) {
                    findViewById<TextInputEditText>(R.id.phoneEditText).setText("l")
                }
            }
        }
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    /**
     * Checks the fields in a fixed order: name, phone, email, password, confirmation, match,
     * terms. The first failure puts an error on that field (or shows a toast, for the terms) and
     * moves focus there. It then returns without calling the view model.
     */
    fun registrationButtonClicked(view: View) {

        val name = findViewById<TextInputEditText>(R.id.nameEditText).text?.trim().toString()
        // Only spaces are removed from what the mask wrote into the field. Any other characters
        // the mask inserted stay in the value that is stored and sent.
        phone = findViewById<TextInputEditText>(R.id.phoneEditText).text?.trim().toString().replace(" ", "")
        val email = findViewById<TextInputEditText>(R.id.emailEditText).text?.trim().toString()
        pass = findViewById<TextInputEditText>(R.id.passwordEditText).text?.trim().toString()
        val passConfirmation =
            findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).text?.trim().toString()

        if (name.isEmpty()) {
            findViewById<TextInputEditText>(R.id.nameEditText).error = "Поле не может быть пустым"
            findViewById<TextInputEditText>(R.id.nameEditText).requestFocus()
            return
        }

        if (phone.isEmpty()) {
            findViewById<TextInputEditText>(R.id.phoneEditText).error = "Поле не может быть пустым"
            findViewById<TextInputEditText>(R.id.phoneEditText).requestFocus()
            return
        }

        // Email is optional. An empty value skips the pattern check and is passed on as an empty
        // string.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById<TextInputEditText>(R.id.emailEditText).error = "Неверный формат email адреса."
            findViewById<TextInputEditText>(R.id.emailEditText).requestFocus()
            return
        }

        if (pass.isEmpty()) {
            findViewById<TextInputEditText>(R.id.passwordEditText).error = "Поле не может быть пустым"
            findViewById<TextInputEditText>(R.id.passwordEditText).requestFocus()
            return
        }

        if (passConfirmation.isEmpty()) {
            findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).error = "Поле не может быть пустым"
            findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).requestFocus()
            return
        }

        // Both passwords were trimmed above, so leading and trailing whitespace does not affect
        // the comparison. The trimmed pass is what gets sent.
        if (pass != passConfirmation) {
            findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).error = "Пароли не совпадают"
            findViewById<TextInputEditText>(R.id.passwordConfirmationEditText).requestFocus()
            return
        }

        if (!findViewById<AppCompatCheckBox>(R.id.agreeWithTermsCheckBox).isChecked) {
            toast("Примите пользовательское соглашение")
            return
        }

        this.viewModel.register(name, phone, email, pass)
    }
}
