/*
 * Asks the user to confirm unbinding an account. The close icon only dismisses, while the confirm
 * button dismisses and then runs the callback set through setSaveCallback, which returns the
 * dialog for chaining.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.widget.AppCompatImageView

import com.jalsatix.doki.R
import com.jalsatix.doki.interfaces.SimpleCallback

class UnbindAccountDialog(context: Context) : Dialog(context, R.style.CustomDialogTheme) {

    private var callback: SimpleCallback? = null

    init {
        ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_unbind_account)
        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener { dismiss() }

        findViewById<Button>(R.id.changeBtn).setOnClickListener {
            dismiss()
            // If no callback was set, the button only dismisses the dialog.
            callback?.call()
        }
    }

    fun setSaveCallback(callback: SimpleCallback): UnbindAccountDialog {
        this.callback = callback
        return this
    }
}
