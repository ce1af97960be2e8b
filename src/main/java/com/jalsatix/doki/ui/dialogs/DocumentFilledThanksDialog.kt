/*
 * Shows a thank-you message made from the success_edit_message string run through fromHtml, so the
 * resource may contain HTML markup. It has a single close button.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.fromHtml
import com.jalsatix.doki.interfaces.SimpleCallback

class DocumentFilledThanksDialog(context: Context) : Dialog(context, R.style.CustomDialogTheme) {

    private var callback: SimpleCallback? = null

    init {
        this.ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_document_filled_thanks)

        findViewById<TextView>(R.id.dialog_message).text = context.getString(R.string.success_edit_message).fromHtml()
        findViewById<Button>(R.id.closeButton).setOnClickListener {
            // The callback runs before dismiss, while the dialog is still showing. If no callback
            // was set, the button only closes the dialog.
            callback?.call()
            dismiss()
        }
    }

    fun setCallback(callback: SimpleCallback) = this.apply { this.callback = callback }
}
