/*
 * Asks for an SMS code and passes it to the registered callback. The close button hides the
 * keyboard and dismisses without calling back. The change button runs validateFields. The keyboard
 * is raised on the code field when the dialog is created.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.hideKeyboard
import com.jalsatix.doki.helpers.showKeyboard
import com.jalsatix.doki.interfaces.Callback

class ConfirmPhoneDialog(context: Context) : Dialog(context, R.style.CustomDialogTheme) {

    private var callback: Callback<String>? = null

    init {
        this.ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm_phone)

        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener {
            findViewById<TextInputEditText>(R.id.smsCodeEditText).hideKeyboard()
            this.dismiss()
        }
        findViewById<Button>(R.id.changeBtn).setOnClickListener { validateFields() }

        findViewById<TextInputEditText>(R.id.smsCodeEditText).showKeyboard()
    }

    /**
     * A null, empty or whitespace-only code sets an error on the field and leaves the dialog open.
     * Otherwise the dialog closes and the callback gets the code exactly as typed, without
     * trimming, so " 1234" arrives with its space.
     */
    fun validateFields() {
        val smsCode = findViewById<TextInputEditText>(R.id.smsCodeEditText).text?.toString()

        if (smsCode.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.smsCodeEditText).error = context.getString(R.string.field_cant_be_empty)
            return
        }

        this.dismiss()
        callback?.call(smsCode)
    }

    fun setCallback(callback: Callback<String>) = this.apply { this.callback = callback }

}
