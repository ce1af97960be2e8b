/*
 * Lets the user edit a pack name, pre-filled with currentName, and reports the new text through
 * saveCallback. Save does no validation, so an empty field is reported too, while close only
 * dismisses. Unlike the other setters in these dialogs, setSaveCallback returns Unit and can't be
 * chained. It must be called before Save is tapped, or the value is dropped.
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

class EditPackNameDialog(context: Context, val currentName: String?) : Dialog(context, R.style.CustomDialogTheme) {

    private var saveCallback: Callback<String>? = null

    init {
        this.ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_pack_name)

        findViewById<TextInputEditText>(R.id.packNameEditText).setText(currentName)
        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener {
            findViewById<TextInputEditText>(R.id.packNameEditText).hideKeyboard()
            dismiss()
        }
        findViewById<Button>(R.id.saveBtn).setOnClickListener {
            findViewById<TextInputEditText>(R.id.packNameEditText).hideKeyboard()
            // The text is read and the callback runs while the dialog is still showing. dismiss()
            // comes last.
            saveCallback?.call(findViewById<TextInputEditText>(R.id.packNameEditText).text.toString())
            dismiss()
        }

        findViewById<TextInputEditText>(R.id.packNameEditText).showKeyboard()
    }

    fun setSaveCallback(callback: Callback<String>) {
        saveCallback = callback
    }
}
