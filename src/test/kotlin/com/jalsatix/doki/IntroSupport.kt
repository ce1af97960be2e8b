/*
 * Helpers for the intro-screen tests. They register an account on the test backend through the
 * app's own Retrofit client, and they drive activities by typing into fields and clicking views
 * found by their label text. They also wait for the next screen the app starts. freshProcess must
 * run before each test so that no static state from an earlier test survives. It calls settleSync
 * first, so that a sync still running can end before its flag and listeners are reset.
 */
package com.jalsatix.doki

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.network.retrofit.DokiDefaultClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.base.BaseActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import io.paperdb.Paper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** An account made through the app's intro API, not signed in. */
fun registered(phone: String, password: String = "secret1"): BackendServer = useBackend().also {
    // blockingAwait holds until registration is done, so the caller can sign in with this phone
    // and password right away. An error from the call is rethrown here and fails the test.
    DokiDefaultClient.create(UserConfig.getServerUrl()).register("Иван Петров", phone, "", password).blockingAwait()
}

/** The ten digits a user types into a RUS_PHONE_NUMBER field for [phone] (as Backend.newPhone writes it). */
fun typed(phone: String) = phone.filter { it.isDigit() }.drop(1)

/** Types into a field as a user would: its watchers (the phone mask's) see the text. */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Clicks the view showing [label], through the layout's android:onClick. */
fun Activity.click(label: String) {
    // A depth-first search from the given view. A TextView whose text equals the label exactly is
    // the match. Otherwise each child of a ViewGroup is searched in order and the first match is
    // returned. A leaf that is not a matching TextView gives null.
    fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    // When no view shows the label, the !! fails the test with a NullPointerException.
    find(window.decorView)!!.performClick()
}

/** Waits for the next screen the app starts and returns its intent. */
fun nextIntent(): Intent {
    // Built anew on each call, so it always wraps the Application of the current test.
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var started: Intent? = null
    // nextStartedActivity takes the oldest unread intent off the queue, so the intent is kept the
    // moment it shows up. Asking again would return the intent after it.
    waitFor { app.nextStartedActivity?.also { started = it } != null }
    return started!!
}

/**
 * A fresh install in a fresh process: Robolectric keeps the app's and Paper's static state (Paper's
 * cached books, the sync listeners holding earlier tests' activities, the flag of a sync whose
 * answer an earlier test left undelivered) from test to test.
 */
fun freshProcess() {
    // Runs before the resets below. A sync still in flight can finish, or time out, before its
    // flag and listeners are cleared, rather than answering into the new test.
    settleSync()
    (Paper::class.java.getDeclaredField("mBookMap").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    LocalStorageData.clear(RuntimeEnvironment.getApplication())
    // Reset by hand because a sync whose answer never arrived leaves this flag set.
    SyncServerAdapter.isSyncNow = false
    SyncServerAdapter.syncCompletedListeners.clear()
    SyncServerAdapter.syncErrorListeners.clear()
    SyncServerAdapter.activitySyncCompletedListener = null
    BaseActivity.serverVerion = null
    BaseActivity.nextSyncTime = 0
    BaseActivity.lastInternetCheckState = false
    // Lets the next test initialise Firebase again rather than find apps tied to an earlier
    // Application.
    FirebaseApp.clearInstancesForTest()
    // FileProvider keeps the first test's files folder as its root
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // The view models' factory keeps the first test's Application (and its files folder)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/**
 * Until no sync has run for a second (late answers, such as an update check that starts a sync, have
 * landed), or [timeoutMs] passed: a sync whose answer went with an earlier test's looper never ends.
 */
fun settleSync(timeoutMs: Long = 10000) {
    val end = System.currentTimeMillis() + timeoutMs
    var quietSince = System.currentTimeMillis()
    // The loop stops once a full second has passed since the flag was last seen set, or at the
    // deadline, whichever comes first. For example, a sync that ends after 300 ms makes the wait
    // about 1.3 s.
    while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
        if (SyncServerAdapter.isSyncNow) quietSince = System.currentTimeMillis()
        // Delivering the main looper's posted work is what lets a running sync finish. Without it
        // the flag could stay set until the timeout.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
