/*
 * Robolectric tests of signing in through Google, Facebook and VK, each done by delivering to
 * LoginActivity the result that the provider's sign-in activity returns. setUp gives every test a
 * clean process, points the app at the backend replacement, registers FacebookActivity and
 * configures VK before it launches LoginActivity. Each test then uses assertSignedInWith to check
 * that the app moved on to LoadingActivity and that the backend linked the provider's token to the
 * new user.
 */
package com.jalsatix.doki

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Parcelable
import android.view.View
import backend.BackendServer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.jalsatix.doki.entities.others.SocialLinks
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The providers' sign-in screens can't run here: each test hands the app the answer the SDK
 * delivers, and the app's own code takes it from there to the backend and LoadingActivity.
 */
@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp; useBackend returns the shared server that the app now talks to.
     */
    private lateinit var server: BackendServer
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        freshProcess()
        server = useBackend()
        // FacebookActivity comes with facebook-common's manifest, which the manifest here does not merge.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = FacebookActivity::class.java.name
            packageName = app.packageName
        })
        // What VK's VKInitProvider does at start with the app's com_vk_sdk_AppId, which neither the
        // manifest nor the resources here carry: a test app id stands in. LoginActivity hands every
        // result but Google's to VK first, so VK must be set up.
        VK.setConfig(VKApiConfig(app, 1, VKDefaultValidationHandler(app)))
        login = launch()
    }

    /** The app posted the provider's token, stored the backend's token and opened LoadingActivity. */
    private fun assertSignedInWith(token: String, linked: (SocialLinks) -> String?) {
        assertEquals(LoadingActivity::class.java.name, nextScreen())
        // The links are read back from the backend. The linked function picks the provider's
        // field, which must hold exactly the token the provider handed over.
        assertEquals(token, linked(DokiMainClient.create(server.url()).getUserLinks().blockingFirst()))
    }

    @Test
    fun googleSignInPostsTheIdToken() {
        // The button's sign-in intent needs the com.google.android.gms.version meta-data of
        // play-services-basement's manifest, absent here (and cached by the SDK before a test could
        // add it): SignInHubActivity's answer to RC_SIGN_IN (100) is delivered as it returns it,
        // with the account in the SDK's own JSON form.
        val account = GoogleSignInAccount.zab("""{"id":"1001","tokenId":"google-id-token","email":"ivan@example.com",
            "expirationTime":"4102444800","obfuscatedIdentifier":"1001","grantedScopes":["email"]}""")
        // The two extras are the ones the sign-in hub's result carries; a success status makes the
        // app take the account's id token.
        val answer = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // callOnActivityResult calls onActivityResult directly, so no activity needs to have been
        // started for request code 100.
        shadowOf(login).callOnActivityResult(100, Activity.RESULT_OK, answer)
        assertSignedInWith("google-id-token") { it.googleId }
    }

    @Test
    fun facebookSignInPostsTheAccessToken() {
        login.findViewById<View>(R.id.loginWithFacebook).performClick()
        val facebook = nextIntent()
        // The login request that the Facebook SDK packed into the started intent is taken out, so
        // the result can be built for that same request.
        val request = facebook.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("facebook-token", FacebookSdk.getApplicationId(), "2002", listOf("public_profile", "email"),
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // FacebookActivity's LoginClient answers with Result.createTokenResult (package-private).
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // receiveResult answers the intent started above, as if FacebookActivity had finished with
        // this result.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        assertSignedInWith("facebook-token") { it.facebookId }
    }

    @Test
    fun vkSignInPostsTheAccessToken() {
        // VK.login needs the app's VK app id (com_vk_sdk_AppId), absent here: the answer of VK's
        // VKWebViewAuthActivity (request code 282) is delivered as that activity returns it.
        val answer = Intent().putExtra("extra-token-data", "access_token=vk-token&user_id=3003&expires_in=0")
        shadowOf(login).callOnActivityResult(282, Activity.RESULT_OK, answer)
        assertSignedInWith("vk-token") { it.vkontakteId }
    }
}
