/*
 * Collects an old password and a new one typed twice. It reports them to saveCallback only after
 * validateFields accepts all three fields. Close dismisses without reporting, and any validation
 * error leaves the dialog open.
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

class EditPassDialog(context: Context) : Dialog(context, R.style.CustomDialogTheme) {

    private var saveCallback: Callback<List<String>>? = null

    init {
        this.ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_pass)

        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener {
            findViewById<TextInputEditText>(R.id.oldPassEditText).hideKeyboard()
            dismiss()
        }
        findViewById<Button>(R.id.changeBtn).setOnClickListener { validateFields() }

        findViewById<TextInputEditText>(R.id.oldPassEditText).showKeyboard()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one tap shows only one error:
     * old blank, new blank, repeat blank, then equality. Whitespace-only counts as blank. For
     * example, old "a", new "b" and repeat "c" pass the blank checks, and password_mismatch is set
     * on the repeat field.
     */
    fun validateFields() {
        val oldPass = findViewById<TextInputEditText>(R.id.oldPassEditText).text?.toString()
        val newPass = findViewById<TextInputEditText>(R.id.newPassEditText).text?.toString()
        val newPass2 = findViewById<TextInputEditText>(R.id.newPassEditText2).text?.toString()

        if (oldPass.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.oldPassEditText).error = context.getString(R.string.field_cant_be_empty)
            return
        } else if (newPass.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.newPassEditText).error = context.getString(R.string.field_cant_be_empty)
            return
        } else if (newPass2.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.newPassEditText2).error = context.getString(R.string.field_cant_be_empty)
            return
        } else if (newPass != newPass2) {
            findViewById<TextInputEditText>(R.id.newPassEditText2).error = context.getString(R.string.password_mismatch)
            return
        }

        this.dismiss()
        // The list always holds two entries, the old password at index 0 and the new one at index
        // 1. The isNullOrBlank checks above let the compiler treat both as non-null String. The
        // dialog is dismissed before the callback runs.
        saveCallback?.call(listOf(oldPass, newPass))
    }

    fun setSaveCallback(callback: Callback<List<String>>) {
        saveCallback = callback
    }
}
