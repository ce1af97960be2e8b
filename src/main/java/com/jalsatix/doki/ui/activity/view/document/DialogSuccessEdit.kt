/*
 * Shows a themed modal dialog whose text view holds the success-edit string after it passes
 * through the fromHtml helper, and whose close button dismisses it.
 */
package com.jalsatix.doki.ui.activity.view.document

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.fromHtml

class DialogSuccessEdit(context: Context) :
    Dialog(context, R.style.CustomDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_success_edit)
        findViewById<TextView>(R.id.successEditTV).apply {
            // The label picks the dialog's context rather than the TextView's own context, which a
            // bare context would resolve to inside apply.
            text = this@DialogSuccessEdit.context.getString(R.string.success_edit_message).fromHtml()
        }
        findViewById<Button>(R.id.closeButton).setOnClickListener {
                this.dismiss()
        }

    }
}
