/*
 * Shows a dialog titled with currentName that can't be cancelled by back press or outside taps,
 * offering up to two buttons, update and later. A button is made visible and wired only if its
 * callback was set before onCreate, which runs on the first show(), so the setters must be called
 * before showing. Each setter returns the dialog so calls can be chained.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.jalsatix.doki.R
import com.jalsatix.doki.interfaces.SimpleCallback

class AppUpdateDialog(context: Context, val currentName: String?) : Dialog(context, R.style.CustomDialogTheme) {

    private var updateCallback: SimpleCallback? = null
    private var laterCallback: SimpleCallback? = null

    init {
        // The constructor context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        this.ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        setContentView(R.layout.dialog_app_update)

        findViewById<TextView>(R.id.dialog_title).text = currentName

        updateCallback?.let {
            findViewById<Button>(R.id.updateBtn).visibility = View.VISIBLE
            findViewById<Button>(R.id.updateBtn).setOnClickListener {
                dismiss()
                updateCallback?.call()
            }
        }
        laterCallback?.let {
            findViewById<Button>(R.id.laterBtn).visibility = View.VISIBLE
            findViewById<Button>(R.id.laterBtn).setOnClickListener {
                dismiss()
                laterCallback?.call()
            }
        }
    }

    fun setUpdateCallback(callback: SimpleCallback) = this.apply { updateCallback = callback }
    fun setLaterCallback(callback: SimpleCallback) = this.apply { laterCallback = callback }
}
