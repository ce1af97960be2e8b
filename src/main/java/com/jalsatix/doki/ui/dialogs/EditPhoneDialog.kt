/*
 * Shows a phone-entry dialog whose field is formatted by a Russian phone-number mask and passes
 * the entered text to a callback. The caller builds it, chains setSaveCallback, then shows it.
 * onCreate inflates the layout, wires the close and change buttons, installs the mask and opens
 * the keyboard. Pressing change runs validateFields, which either flags an empty field or
 * dismisses and hands the text on.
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

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class EditPhoneDialog(context: Context) : Dialog(context, R.style.CustomDialogTheme) {

    private var saveCallback: Callback<String>? = null

    init {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException at construction.
        ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_phone)
        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener {
            // Hides the keyboard before dismissing, because onCreate opened it for this field.
            findViewById<TextInputEditText>(R.id.newPhoneEditText).hideKeyboard()
            dismiss()
        }

        findViewById<Button>(R.id.changeBtn).setOnClickListener { validateFields() }
        setupPhoneEditText()
        findViewById<TextInputEditText>(R.id.newPhoneEditText).showKeyboard()
    }

    private fun setupPhoneEditText() {
        // A terminated mask stops accepting input once all of its slots are filled.
        val mask = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)
        val formatWatcher = MaskFormatWatcher(mask)
        formatWatcher.installOn(findViewById(R.id.newPhoneEditText))
        findViewById<TextInputEditText>(R.id.newPhoneEditText).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && findViewById<TextInputEditText>(R.id.newPhoneEditText).text!!.isBlank())
                findViewById<TextInputEditText>(R.id.newPhoneEditText).setText("l")
        }
    }

    fun validateFields() {
        val phone = findViewById<TextInputEditText>(R.id.newPhoneEditText).text?.toString()
        if (phone.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.newPhoneEditText).error = context.getString(R.string.field_cant_be_empty)
            return
        }
        // Dismisses before calling back, so the callback runs while the dialog is already closing;
        // with no callback set, the text is dropped.
        dismiss()
        saveCallback?.call(phone)
    }

    fun setSaveCallback(callback: Callback<String>): EditPhoneDialog {
        this.saveCallback = callback
        return this
    }
}
