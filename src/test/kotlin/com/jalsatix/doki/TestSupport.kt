/*
 * Helpers that the Robolectric tests share to reach a signed-in state and to wait for work that
 * finishes off the main thread. Backend starts one backend replacement for the whole JVM and hands
 * out unused phone numbers, and useBackend points the app at it. signedInUser registers and
 * confirms an account through the app's own API, then lets LoadingActivity run the first sync.
 * waitFor and nextScreen poll the main looper, and launch builds an activity through its full
 * start.
 */
package com.jalsatix.doki

import android.app.Activity
import backend.BackendServer
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger

/** The backend replacement, started once on a free port of 127.0.0.1. */
object Backend {
    /**
     * Port 0 lets the system pick a free port. lazy starts the server on first use, and every
     * later test reuses it, so accounts made by earlier tests stay on it.
     */
    val server: BackendServer by lazy { BackendServer.start(0) }
    private val phones = AtomicInteger(5550000)

    /** A phone number no test has used, as the RUS_PHONE_NUMBER mask writes it. */
    fun newPhone(): String {
        // The counter starts at 5550000, so the first number is 5550001, split 3-2-2 into
        // +7(999)555-00-01; no two calls in one JVM return the same number.
        val n = phones.incrementAndGet().toString()
        return "+7(999)" + n.substring(0, 3) + "-" + n.substring(3, 5) + "-" + n.substring(5)
    }
}

/** Points the app's SERVER_URL setting at the backend replacement. */
fun useBackend(): BackendServer = Backend.server.also { UserConfig.setServerUrl(it.url()) }

/** Runs the main looper until [done] holds: the app's network calls answer on other threads. */
fun waitFor(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // check throws IllegalStateException, failing the test, once the timeout has passed with
        // done still false.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        ShadowLooper.idleMainLooper()
        // The short sleep leaves time for the other threads to post their answers.
        Thread.sleep(20)
    }
}

/** Waits for the next screen the app starts and returns its intent's class name. */
fun nextScreen(): String {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var started: android.content.Intent? = null
    // nextStartedActivity removes the intent it returns, so the intent is kept in started as soon
    // as it is found.
    waitFor { app.nextStartedActivity?.also { started = it } != null }
    return started!!.component!!.className
}

/**
 * A registered, signed-in user after the first sync: the account is made through the app's own
 * intro API, the token stored as SendSmsActivity stores it, and LoadingActivity runs the sync.
 */
fun signedInUser(phone: String = Backend.newPhone(), password: String = "secret1"): BackendServer {
    freshProcess()
    val server = useBackend()
    val api = DokiDefaultClient.create(UserConfig.getServerUrl())
    // Registration sends the phone with spaces removed, while confirmation uses it as given.
    api.register("Иван Петров", phone.replace(" ", ""), "", password).blockingAwait()
    val token = api.confirmUser(phone, password, server.lastSmsCode(phone)).blockingFirst().accessToken
    UserConfig.setAuthToken(token)
    // Building the activity starts the first sync; the home screen opening and settleSync together
    // mark its end.
    Robolectric.buildActivity(LoadingActivity::class.java).setup()
    assertEquals(SummaryActivity::class.java.name, nextScreen())
    settleSync()
    return server
}

/**
 * setup drives the activity through create, start and resume; with a null intent, Robolectric
 * builds a default one.
 */
inline fun <reified T : Activity> launch(intent: android.content.Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get()
