/*
 * Asks for camera permission on behalf of its parent fragment. OK requests CAMERA with
 * Camera2Fragment.REQUEST_CAMERA_PERMISSION, so the result goes to that parent's
 * onRequestPermissionsResult. Cancel finishes the parent's activity.
 */
package com.jalsatix.doki.ui.dialogs

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.jalsatix.doki.R
import com.jalsatix.doki.ui.fragments.Camera2Fragment

class ConfirmationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setMessage(R.string.request_permission)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    parentFragment?.requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            Camera2Fragment.REQUEST_CAMERA_PERMISSION
                    )
                }
                .setNegativeButton(
                        android.R.string.cancel
                ) { _, _ -> parentFragment?.activity?.finish() }
                .create()
    }
}
