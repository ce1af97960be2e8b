/*
 * Confirms a registration by SMS code: the phone and password come from the launching intent, the
 * typed code is added, and SendSmsVM sends all three. The screen reacts to the view model's
 * vmState by showing progress while the request runs and a toast on error. On success it stores
 * the access token in UserConfig and opens LoadingActivity.
 */
package com.jalsatix.doki.ui.activity.intro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.AuthResponse
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.confirm.SendSmsVM
import com.jalsatix.doki.ui.vm.ViewModelState

class SendSmsActivity : BaseActivity() {
    private lateinit var viewModel: SendSmsVM
    var pass:String?=null
    var phone:String?=null
    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_sms)
        // ViewModelProvider keeps one SendSmsVM per activity, so a running request and its state
        // survive configuration changes such as rotation.
        viewModel=ViewModelProvider(this)
            .get(SendSmsVM::class.java)
        lifecycle.addObserver(viewModel)

        viewModel.vmState.observe(this, object : Observer<ViewModelState>{

            override fun onChanged(state: ViewModelState?) {
                when(state){
                    is ViewModelState.SuccessState<*> ->{
                        hideProgressBar()

                        // A result that is not an AuthResponse is ignored once the progress bar is
                        // hidden, so the user stays on this screen with nothing shown.
                        val token=state.result as? AuthResponse
                        token?.let {
                            UserConfig.setAuthToken(token.accessToken)
                            UserConfig.setNotRegistered(true)

                            startActivity(
                                Intent(this@SendSmsActivity, LoadingActivity::class.java))

                        }
                    }
                    is ViewModelState.ProgressState ->{
                        showProgressBar()
                    }
                    is ViewModelState.ErrorState ->{
                        hideProgressBar()
                        toast(state.errorText)
                    }
                    else -> {}
                }
            }
        })



        // Focuses the code field and forces the keyboard open so the user can type the code
        // immediately.
        findViewById<TextInputEditText>(R.id.smscodeEditText).requestFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        // Missing extras leave these null; they are checked only when the user presses send, not
        // here.
        pass=intent.getStringExtra("pass")
        phone=intent.getStringExtra("phone")

    }

    fun sendButtonClicked(view: View)
    {
        // Trimming makes a code of only spaces count as empty, e.g. "  " becomes "" and is
        // rejected below.
        var code=findViewById<TextInputEditText>(R.id.smscodeEditText).text?.trim().toString()

        if(code.isEmpty())
        {
            findViewById<TextInputEditText>(R.id.smscodeEditText)
                .setError("Поле не может быть пустым")
            return
        }

        // The keyboard is hidden only after the code passes the empty check, so it stays open
        // while the user corrects the field.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        if(phone==null){
            toast("Не передан телефон")
            return
        }
        if(pass==null){
            toast("Не передан пароль")
            return
        }

        // The null checks above ensure phone and pass are non-null at this point, so the !!
        // operators do not throw here.
        viewModel.confirmUser(
            phoneNumber = phone!!,
            password = pass!!,
            code =code
        )
    }

}
