/*
 * Runs the login screen. It has a phone and password form with a masked phone field, and it offers
 * Google, Facebook and VK sign-in. Each route sends a token or credentials to LoginVM. The
 * activity reacts to the view model's vmState LiveData: phone success opens SendSmsActivity with
 * the credentials, while social and demo success store the returned token and open
 * LoadingActivity. Results from the external sign-in screens come back through onActivityResult.
 * Google results are matched by RC_SIGN_IN; any other result goes to VK first and then to
 * Facebook.
 */
package com.jalsatix.doki.ui.activity.intro.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.AuthResponse
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.loge
import com.jalsatix.doki.helpers.toast
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.base.BaseActivity
import com.jalsatix.doki.ui.activity.intro.SendSmsActivity
import com.jalsatix.doki.ui.activity.intro.password.PasswordRecoveryInputPhoneActivity
import com.jalsatix.doki.ui.activity.intro.registration.RegistrationActivity
import com.jalsatix.doki.ui.vm.ViewModelState
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import io.paperdb.Paper
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

class LoginActivity : BaseActivity() {

    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Request code that lets onActivityResult tell Google results apart; results with any other
     * code are offered to VK and Facebook.
     */
    private val RC_SIGN_IN: Int = 100
    private lateinit var callbackManager: CallbackManager
    private lateinit var loginViewModel: LoginVM
    private lateinit var callbackVK: VKAuthCallback
    /**
     * Assigned only in signInButtonClicked and read in the SuccessAuth branch, so that state must
     * follow a button press or reading these throws UninitializedPropertyAccessException.
     */
    lateinit var username: String
    lateinit var password: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginViewModel = ViewModelProvider(this).get(LoginVM::class.java)
        // Passes this activity's lifecycle events to the view model, which must therefore
        // implement a lifecycle observer interface.
        lifecycle.addObserver(loginViewModel)
        // The observer is bound to this activity's lifecycle, so state changes are delivered only
        // while the activity is at least started.
        loginViewModel.vmState.observe(
            this,
            Observer {
                when (it) {
                    is ViewModelState.SuccessAuth -> {
                        hideProgressBar()
                        val intent = Intent(this, SendSmsActivity::class.java)
                        intent.putExtra("phone", username)
                        intent.putExtra("pass", password)
                        startActivity(intent)
                    }
                    is ViewModelState.SuccessAuthBySocial<*> -> {
                        hideProgressBar()
                        (it.result as? AuthResponse?)?.let {
                            UserConfig.setAuthToken(it.accessToken)
                            // Social sign-in stores the token and sets the not-registered flag to
                            // true, exactly as the demo branch below does.
                            UserConfig.setNotRegistered(true)
                            Intent(this, LoadingActivity::class.java)
                                .also { intent -> startActivity(intent) }
                        }
                    }
                    is ViewModelState.SuccessAuthDemo<*> -> {
                        hideProgressBar()
                        (it.result as? AuthResponse?)?.let {
                            UserConfig.setAuthToken(it.accessToken)
                            UserConfig.setNotRegistered(true)
                            Intent(this, LoadingActivity::class.java)
                                .also { intent -> startActivity(intent) }
                        }
                    }
                    is ViewModelState.ProgressState -> {
                        // A single state toggles the spinner both ways, so the view model can show
                        // and hide it without a result.
                        if (it.inProgress) showProgressBar() else hideProgressBar()
                    }
                    is ViewModelState.ErrorState -> {
                        hideProgressBar()
                        toast(it.errorText)
                    }
                    else -> {}
                }
            }
        )
        // The observer above does not touch views, but every setup call below uses findViewById
        // and so must come after the layout is set.
        setContentView(R.layout.activity_login)

        setupPhoneEditText()
        setupGoogleAuth()
        setupFacebook()
        setupVk()
        // Hidden on every creation, so changeVersionButtonClicked has no visible trigger from this
        // button.
        findViewById<Button>(R.id.choose_server_button).visibility = View.GONE
    }


    private fun setupPhoneEditText() {
        // Pre-fills the field when it gains focus while blank
        val onblurPhoneListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {

                // When a blank field gains focus, a fixed seed value is written into it, and that
                // text passes through the mask watcher installed below.
                if (findViewById<TextInputEditText>(R.id.phoneEditText).text!!.isBlank()) {
                    findViewById<TextInputEditText>(R.id.phoneEditText).setText("l")
                }
            }
        }

        // A terminated mask stops accepting characters once every slot of the phone pattern is
        // filled.
        val listener = MaskFormatWatcher(
            MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER)
        )

        val phoneEditText = findViewById<TextInputEditText>(R.id.phoneEditText)
        listener.installOn(phoneEditText)
        phoneEditText.setOnFocusChangeListener(onblurPhoneListener)
    }

    private fun setupGoogleAuth() {
        // Configure sign-in to request the user's ID token and email address.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        val loginWithGoogle = findViewById<AppCompatImageButton>(R.id.loginWithGoogle)

        loginWithGoogle.setOnClickListener {
            signIn()
        }
    }

    private fun setupFacebook() {
        // Must be created here because onActivityResult forwards Facebook results to this manager.
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance()
            .registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // On success only the raw token string goes to the view model; the
                        // progress and outcome then come back through vmState.
                        loginViewModel.authByFacebook(loginResult.accessToken.token)
                    }

                    override fun onCancel() {
                        loge("Facebook onCancel")
                    }

                    override fun onError(exception: FacebookException) {
                        loge(exception)
                        toast(exception.localizedMessage)
                    }
                }
            )

        findViewById<AppCompatImageButton>(R.id.loginWithFacebook).setOnClickListener {
            // Opens Facebook login; its result returns through onActivityResult, then
            // callbackManager, then the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(
                this, listOf("public_profile", "email")
            )
        }
    }

    fun setupVk() {
        findViewById<AppCompatImageButton>(R.id.loginWithVK).setOnClickListener {
            VK.login(
                this, arrayListOf(VKScope.EMAIL)
            )
        }
        // Assigned after the click listener is set, but it is read only in onActivityResult, which
        // runs after the VK screen returns.
        callbackVK = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                loginViewModel.authByVK(token.accessToken)
            }

            override fun onLoginFailed(errorCode: Int) {
                // Error code 1 is ignored silently; every other code shows a long toast.
                if (errorCode != 1) {
                    toastLong(getString(R.string.unhandled_error_vk_auth))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including a return from registration or SMS screens, so the stored
        // token and these three Paper keys are cleared each time this screen is shown.
        UserConfig.deleteAuthToken()
        Paper.book().delete("USER_NOT_REGISTERED")
        Paper.book().delete("USERNAME")
        Paper.book().delete("PASSWORD")
    }

    private fun signIn() {
        val signInIntent: Intent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            // Converts the returned intent into a completed task; a failure surfaces only when the
            // result is read in handleSignInResult.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            // VK handles the result only when data is non-null and VK.onActivityResult returns
            // true. Otherwise, for example on a Facebook result or a null intent, the Facebook
            // manager and the superclass both receive it.
            if (data?.let { VK.onActivityResult(requestCode, resultCode, it, callbackVK) } != true) {
                callbackManager.onActivityResult(requestCode, resultCode, data)
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException on failure. A null account or a missing ID token sends
            // nothing and shows no message.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            account?.idToken?.let {
                loginViewModel.authByGoogle(it)
            }
        } catch (e: ApiException) {
            // Receiver and argument are the same exception here.
            e.handleApiException(this, e)
        }
    }

    fun changeVersionButtonClicked(view: View) {
        // Cycles prod to alpha to beta and back to prod. A URL matching none of the three stays
        // unchanged, yet the toast still shows and the client is still rebuilt.
        if (UserConfig.getServerUrl() == serverProdUrl) {
            UserConfig.setServerUrl(serverAlphaUrl)
        } else if (UserConfig.getServerUrl() == serverAlphaUrl) {
            UserConfig.setServerUrl(serverBetaUrl)
        } else if (UserConfig.getServerUrl() == serverBetaUrl) {
            UserConfig.setServerUrl(serverProdUrl)
        }
        Toast.makeText(
            this, "Текущая версия сервера ${UserConfig.getServerUrl()}", Toast.LENGTH_LONG
        ).show()
        loginViewModel.updateClient()
    }

    fun signInButtonClicked(view: View) {
        val phoneEditText = findViewById<TextInputEditText>(R.id.phoneEditText)
        val passwordEditText = findViewById<TextInputEditText>(R.id.passwordEditText)
        // Trims and then removes every space, so "+7 912 345" becomes "+7912345", while other mask
        // characters are kept.
        username = phoneEditText.text?.trim().toString().replace(" ","")
        password = passwordEditText.text?.trim().toString()
        // The phone is checked first, so at most one field shows an error per press, and an empty
        // password is reported only once a phone is present.
        if (username.isEmpty()) {
            phoneEditText.error = "Поле не может быть пустым"
            return
        }
        if (password.isEmpty()) {
            passwordEditText.error = "Поле не может быть пустым"
            return
        } else {
            Log.v("LOG_", "phoneNumber=$username")

            // Stored username and password are reused when SuccessAuth arrives to pass them to
            // SendSmsActivity.
            loginViewModel.authByPhone(username, password)
        }
    }

    fun nonRegisteredButtonClicked(view: View) {
        // Demo login needs no input; its result arrives as SuccessAuthDemo and follows the same
        // token and navigation path as social sign-in.
        loginViewModel.authDemo()
    }

    fun registrationRedirectButtonClicked(view: View) {
        Intent(this, RegistrationActivity::class.java)
            .also { startActivity(it) }
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the user cannot
        // return to the previous screen from here.
        moveTaskToBack(true)
    }

    fun passwordRecoveryTextViewClicked(view: View) {
        startActivity(Intent(this, PasswordRecoveryInputPhoneActivity::class.java))
    }
}

/**
 * Maps Google sign-in status codes to feedback. A network error shows a dedicated toast, a
 * cancellation is only logged, and any other code shows a toast with the numeric status code
 * formatted into the message.
 */
fun ApiException.handleApiException(activity: Activity, ex: ApiException){
    when (ex.statusCode) {
        CommonStatusCodes.NETWORK_ERROR -> {
            activity.applicationContext.toast(activity.getString(R.string.google_network_error))
        }
        GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
            logd("SIGN_IN_CANCELLED")
        }
        else -> {
            activity.applicationContext.toast(
                activity.getString(R.string.google_auth_error_d, ex.statusCode)
            )
        }
    }
}
