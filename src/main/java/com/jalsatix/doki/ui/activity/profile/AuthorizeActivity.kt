/*
 * Shows and edits the account's sign-in settings: password, bound phone number, and VK and
 * Facebook account links. onCreate draws the phone row, attaches AuthActivityVM, observes its
 * vmState and asks for the social links. Changing the phone takes two steps: verifyPhone is called
 * with the entered number, the SuccessWithoutResult state opens a code dialog, and changePhone
 * then sends the number with that code. A SocialLinks result runs setupVk and setupFb, which
 * install the SDK callbacks; onActivityResult later passes login results to VK first and then to
 * Facebook.
 */
package com.jalsatix.doki.ui.activity.profile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.button.MaterialButton
import com.jalsatix.doki.DokiApplication
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.SocialLinks
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.dp2px
import com.jalsatix.doki.helpers.loge
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.interfaces.Callback
import com.jalsatix.doki.interfaces.SimpleCallback
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.dialogs.ConfirmPhoneDialog
import com.jalsatix.doki.ui.dialogs.EditPassDialog
import com.jalsatix.doki.ui.dialogs.EditPhoneDialog
import com.jalsatix.doki.ui.dialogs.UnbindAccountDialog
import com.jalsatix.doki.ui.vm.ViewModelState
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope

import kotlinx.android.synthetic.main.activity_authorize.*

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots

class AuthorizeActivity : AuthActivity() {

    private lateinit var viewModel: AuthActivityVM
    /**
     * Request code that onActivityResult checks to send a result to Google sign-in instead of the
     * VK and Facebook handlers.
     */
    private val RC_SIGN_IN = 100
    /**
     * Assigned only inside setupFb, so social links must have loaded before onActivityResult
     * reaches the Facebook branch.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Assigned only inside setupVk and read by onActivityResult, which passes it to
     * VK.onActivityResult.
     */
    private lateinit var callbackVK: VKAuthCallback
    /**
     * Holds the number from EditPhoneDialog between verifyPhone and the changePhone call made
     * after the confirmation code is entered.
     */
    private lateinit var phoneToChange: String
    /**
     * The progress dialog currently shown, if any; each result or error state cancels it.
     */
    var progress: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorize)
        setupUI()
        viewModel = ViewModelProvider(this).get(AuthActivityVM::class.java)
        // Registering the view model as a lifecycle observer lets it react to this activity's
        // lifecycle events.
        lifecycle.addObserver(viewModel)
        viewModel.vmState.observe(this, Observer {

            when(it) {
                is ViewModelState.SuccessChangePass -> {
                    progress?.cancel()
                    toast(getString(R.string.password_changed))
                }
                is ViewModelState.SuccessState<*> -> {

                    progress?.cancel()
                    // The result type picks the action: a SocialLinks result fills the social
                    // rows, and a String result is the newly confirmed phone number.
                    when(it.result) {
                        is SocialLinks -> { setupSocialLinks(it.result) }
                        is String -> {
                            toast(getString(R.string.number_changed))
                            // The number is written to the stored profile before setupUI runs,
                            // because setupUI reads the phone row from that profile.
                            localStorageData.profileData?.phoneNumber = it.result
                            setupUI()
                        }
                    }
                }

                is ViewModelState.SuccessWithoutResult -> {
                    progress?.cancel()
                    // This state follows verifyPhone; the code typed into the dialog is sent with
                    // the number kept in phoneToChange.
                    ConfirmPhoneDialog(this)
                        .setCallback(object: Callback<String>{
                            override fun call(result: String) {
                                viewModel.changePhone(phoneToChange, result)
                            }
                        }).show()
                }

                is ViewModelState.ProgressState -> {
                    // A new dialog is built for each progress state and replaces the reference in
                    // progress.
                    progress = AlertManager.buildProgress(this).create()
                    progress!!.show()
                }
                is ViewModelState.ErrorState -> {
                    // The inline progress bar stays visible until social links load, so an error
                    // must hide it as well as the dialog.
                    this.progressBar.visibility = View.GONE
                    progress?.cancel()
                    AlertManager.buildAlert(this, getString(R.string.error), it.errorText.toString())
                        .setPositiveButton(R.string.close_action,{d,_ ->
                            d.cancel()
                        }).show()
                }
                is ViewModelState.BanState -> {
                    // A ban shows its message and then logs the user out of the app.
                    this.progressBar.visibility = View.GONE
                    progress?.cancel()
                    toast(it.errorText)
                    logOut()
                }
                else -> {}
            }
        })
        // The social rows stay hidden until getUserLinks answers; setupVk and setupFb make their
        // own rows visible again.
        hideSocialContainers()
        viewModel.getUserLinks()
    }

    /**
     * Runs again after a phone change, so the phone row and click listeners are rebuilt from the
     * current profile data.
     */
    fun setupUI() {
        editPassButton.setOnClickListener { editPasswordButtonClicked(it) }
        if (localStorageData.profileData?.phoneNumber == null) {
            phone_number_tv.setText(R.string.no_binding)
            phone_number_tv.setTextColor(ContextCompat.getColorStateList(this,R.color.grey_receipt))
            changeNumberBtn.setText(R.string.bind_action)
        } else {
            // insertFront fills the Russian phone-number slots with the stored digits, and
            // toString returns the masked text shown in the row.
            val mask: MaskImpl = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)
            mask.insertFront(localStorageData.profileData!!.phoneNumber!!)
            phone_number_tv.text = mask.toString()
            phone_number_tv.setTextColor(ContextCompat.getColorStateList(this,R.color.black_clear))
            changeNumberBtn.setText(R.string.change_action)
        }

        changeNumberBtn.setOnClickListener {
            EditPhoneDialog(this)
                .setSaveCallback(object: Callback<String> {
                    override fun call(result: String) {
                        // The number is stored before verification starts so the confirmation step
                        // can send it again.
                        phoneToChange = result
                        viewModel.verifyPhone(result)
                    }
                }).show()
        }
    }

    override fun onResume() {
        // The flag is cleared before super.onResume on every return to this screen.
        DokiApplication.wasBackgrounded = false
        super.onResume()
    }

    fun backButtonClicked(view: View) { onBackPressed() }

    fun editPasswordButtonClicked(view: View) {
        val dialog = EditPassDialog(this)
        dialog.setSaveCallback(object: Callback<List<String>> {
            override fun call(result: List<String>) {
                // EditPassDialog's list is read by position: index 0 is the first argument and
                // index 1 the second, so it needs at least two entries.
                viewModel.changePass(result[0], result[1])
            }

        })
        dialog.show()
    }

    fun setupSocialLinks(links: SocialLinks) {
        // Social links arriving means loading is done, so the inline progress bar is hidden here.
        this.progressBar.visibility = View.GONE

        setupVk(links.vkontakteId)
        setupFb(links.facebookId)
    }

    fun setupGoogle(userId: String?) {
        googleContainer.visibility = View.VISIBLE
        val tv = findViewById<TextView>(R.id.googleAccTV)
        val btn = findViewById<MaterialButton>(R.id.bindGoogleBtn)
        setupSocialUI(userId, tv, btn)
    }

    fun setupVk(userId: String?) {
        vkContainer.visibility = View.VISIBLE
        val tv = findViewById<TextView>(R.id.vkAccTV)
        val btn = findViewById<MaterialButton>(R.id.bindVkBtn)
        setupSocialUI(userId, tv, btn)
        // A null id means no VK account is bound, so the button starts a VK login with the email
        // scope; otherwise it asks before unbinding.
        bindVkBtn.setOnClickListener {
            if (userId == null)
                VK.login(this, arrayListOf(VKScope.EMAIL))
            else {
                UnbindAccountDialog(this)
                    .setSaveCallback(SimpleCallback { viewModel.unbindVk() })
                    .show()
            }
        }

        // Rebuilt on every setupVk call; the last one assigned receives VK results through
        // onActivityResult.
        callbackVK = object: VKAuthCallback {
            override fun onLogin(token: VKAccessToken) { // Пользователь успешно авторизовался
                    viewModel.bindVk(token.accessToken)
            }
            override fun onLoginFailed(errorCode: Int) { // Произошла ошибка авторизации (например, пользователь запретил авторизоваться)
                // Error code 1 produces no message; any other code shows a long toast.
                if (errorCode != 1)
                    toastLong(getString(R.string.unhandled_error_vk_auth))
            }
        }
    }

    fun setupFb(userId: String?) {
        fbContainer.visibility = View.VISIBLE
        val tv = findViewById<TextView>(R.id.fbAccTV)
        val btn = findViewById<MaterialButton>(R.id.bindFbBtn)
        setupSocialUI(userId, tv, btn)
        // A fresh CallbackManager is created and registered each time; onActivityResult forwards
        // results to it so LoginManager can call onSuccess, onCancel or onError.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance()
            .registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val token = loginResult.accessToken.token
                    // The access token from the Facebook login is sent to the view model to bind
                    // the account.
                    viewModel.bindFb(token)
                }

                override fun onCancel() {
                    loge("Facebook onCancel")
                }

                override fun onError(exception: FacebookException) {
                    loge(exception)
                    toast(exception.localizedMessage)
                }
            })
        // Same rule as the VK button: no id means log in with public_profile and email
        // permissions, and a bound id opens the unbind confirmation.
        bindFbBtn.setOnClickListener {
            if (userId == null) LoginManager.getInstance()
                    .logInWithReadPermissions(
                        this,
                        listOf(
                            "public_profile",
                            "email"
                        )
                    )
            else {
                UnbindAccountDialog(this)
                    .setSaveCallback(SimpleCallback { viewModel.unbindFb() })
                    .show()
            }
        }
    }

    fun hideSocialContainers() {
        // The Google row is hidden here, and the social links result does not show it again.
        googleContainer.visibility = View.GONE
        vkContainer.visibility = View.GONE
        fbContainer.visibility = View.GONE
    }

    /**
     * Gives a row one of two looks from the id. With no id, the row shows grey "no binding" text
     * and a filled bind button. With an id, it shows "ID: <id>" in dark text and a white unbind
     * button with a two-dp outline.
     */
    fun setupSocialUI(userId: String?, textView: TextView, button: MaterialButton) {
        if (userId == null) {
            textView.setText(R.string.no_binding)
            textView.setTextColor(ContextCompat.getColorStateList(this,R.color.grey_receipt))
            button.setText(R.string.bind_action)
            button.strokeWidth = dp2px(2f)
            button.strokeWidth = 0
            button.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.buttonColor))
        } else {
            textView.text = "ID: $userId"
            textView.setTextColor(ContextCompat.getColorStateList(this,R.color.black_clear))
            button.setText(R.string.unbind_action)
            button.strokeWidth = dp2px(2f)
            button.strokeColor = ContextCompat.getColorStateList(this,R.color.buttonColor)
            button.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.white))
        }
    }

    /**
     * With RC_SIGN_IN the intent goes to Google sign-in. Otherwise VK tries first when data is not
     * null. If data is null or VK does not handle the result, the Facebook manager and the
     * superclass receive it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
        }
        else {
            if (data == null || !VK.onActivityResult(requestCode, resultCode, data, callbackVK)) {
                callbackManager.onActivityResult(requestCode, resultCode, data)
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
