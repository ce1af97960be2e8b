/*
 * Shows a message in an alert whose OK button finishes the hosting activity; newInstance stores
 * the message in the fragment arguments so onCreateDialog can read it back, including after the
 * fragment is recreated.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class ErrorDialog : DialogFragment() {
    companion object {
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(message: String) = ErrorDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_MESSAGE, message)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage(arguments?.getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                activity?.finish()
            }).create()
    }
}
