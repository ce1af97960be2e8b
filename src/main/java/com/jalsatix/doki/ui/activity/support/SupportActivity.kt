/*
 * Shows a support form whose typed message is sent through SupportVM, and turns the view model's
 * states into UI. Input is trimmed and checked before any request is made. While vmState reports
 * progress, a progress bar is shown; an error hides it and shows a toast. On success, a
 * confirmation dialog appears whose OK button closes the screen.
 */
package com.jalsatix.doki.ui.activity.support

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.vm.ViewModelState

class SupportActivity : AuthActivity() {
    lateinit var viewModel: SupportVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        viewModel = ViewModelProvider(this).get(SupportVM::class.java)
        // Registering the view model as a lifecycle observer delivers this activity's lifecycle
        // events to any callbacks it declares.
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this, Observer {
            when(it){
                is ViewModelState.SuccessWithoutResult -> {
                    hideProgressBar()
                    showSuccessMessage()
                }
                is ViewModelState.ProgressState -> {
                    showProgressBar()
                }
                is ViewModelState.ErrorState -> {
                    hideProgressBar()
                    toast(it.errorText)
                }
                else -> {}
            }

        })
    }

    /**
     * Takes the clicked View so it can serve as a click handler. Input such as "   " trims to an
     * empty string and is rejected with a toast, so no request is sent.
     */
    fun sendMessageButtonClicked(view : View){
        val messageEditText = findViewById<EditText>(R.id.messageEditText)
        val text = messageEditText.text.toString().trim()

        if(text.isEmpty()) {
            val messageString = getString(R.string.message_text_required)
            toast(messageString)
            return
        }

        viewModel.sendMessage(text)
    }

    fun backButtonClicked(view: View){
        onBackPressed()
    }

    /**
     * Overridden to finish directly, so the back button, the back view and the success dialog all
     * close the screen the same way.
     */
    override fun onBackPressed() {
        finish()
    }

    fun showSuccessMessage(){
        val alertBuilder = AlertManager.buildAlert(this, R.string.thanks_message_assepted,
            R.string.administrator_will_make_thigng, R.string.ok_action,
            DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            // Dismissing first, then leaving, keeps the dialog from outliving the finished
            // activity.
            onBackPressed()
        })
        alertBuilder.show()
    }
}
