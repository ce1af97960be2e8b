/*
 * Base activity that gives subclasses shared helpers: a Gson with a custom document deserializer,
 * two GMT date formats, a network check, drawer navigation, logout and RxJava cleanup. The
 * companion values are shared by every instance of this class and its subclasses. logOut works
 * with SyncServerAdapter's listener lists: it empties them, then logs out at once or waits for a
 * running sync to finish or fail. Disposables registered through disposeAtTheEnd are all disposed
 * together in onDestroy.
 */
package com.jalsatix.doki.ui.activity.base

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalsatix.doki.R
import com.jalsatix.doki.controllers.AlarmManagerController
import com.jalsatix.doki.entities.documents.UnknownDocument
import com.jalsatix.doki.network.firebase.NotificationsController
import com.jalsatix.doki.network.gson.deserializer.DocumentsDeserializer
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.documents.DocumentPacksActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.history.HistoryActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.intro.registration.RegistrationActivity
import com.jalsatix.doki.ui.activity.main.CameraActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.main.SettingsActivity
import com.jalsatix.doki.ui.activity.profile.ProfileActivity
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity
import com.jalsatix.doki.ui.activity.support.SupportActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

open class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    companion object {
        /**
         * Companion vars act as static state, so a change made from one screen is seen by all the
         * others.
         */
        var lastInternetCheckState: Boolean = false

        var serverVerion: String? = null

        var nextSyncTime: Long = 0

        /**
         * Each URL is a getter that returns a constant, and defaultServerUrl returns the
         * production one.
         */
        val serverOutTestUrl: String get() = "http://outtest.server.example"
        val serverAlexUrl: String get() = "http://office.server.example"
        val serverProdUrl: String get() = "https://prod.server.example"
        val serverBetaUrl: String get() = "http://beta.server.example"
        val serverAlphaUrl: String get() = "http://alpha.server.example"

        fun defaultServerUrl(): String {
            return serverProdUrl
        }
    }

    val LOG: String = "LOG_BaseActivity"

    var compositeDisposable = CompositeDisposable()

    /**
     * Both controllers are built when the activity object is constructed, before onCreate, and
     * each keeps this activity.
     */
    val notificationsController = NotificationsController(this)
    val alarmManagerController = AlarmManagerController(this)

    /**
     * gson has no initializer here; the init block below assigns it exactly once.
     */
    val gson: Gson
    val prettyDateFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    val baseDateFormat: SimpleDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so both date formats
     * already exist when their time zones are set here.
     */
    init {

        val gsonBuilder = GsonBuilder()
        // Any Gson parse that targets UnknownDocument goes through DocumentsDeserializer.
        gsonBuilder.registerTypeAdapter(UnknownDocument::class.java, DocumentsDeserializer())

        gson = gsonBuilder.create()

        // With GMT and no local offset, epoch millisecond 0 prints as "01.01.1970" in
        // baseDateFormat on any device.
        prettyDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        baseDateFormat.timeZone = TimeZone.getTimeZone("GMT")
    }

    fun isInternetAvaliable(): Boolean {
        // From API 23 (M), activeNetwork and its capabilities are checked; older devices fall back
        // to NetworkInfo below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = connManager.getNetworkCapabilities(connManager.activeNetwork)

            if (networkCapabilities != null) {
                // Only cellular, Wi-Fi and Ethernet count, so a network whose only transport is
                // Bluetooth returns false.
                return when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    else -> false
                }
            } else {
                // No active network, or no capabilities for it, counts as offline.
                return false
            }
        } else {
            val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_item_add_document -> startActivity(Intent(this, CameraActivity::class.java))
            R.id.nav_item_last_documents -> startActivity(Intent(this, AllDocumentsActivity::class.java))
            R.id.nav_item_search -> startActivity(Intent(this, SearchActivity::class.java))
            R.id.nav_item_document_packs -> startActivity(Intent(this, DocumentPacksActivity::class.java))
            R.id.nav_item_expense_report -> startActivity(Intent(this, ExpenseReportActivity::class.java))
            R.id.nav_item_history -> startActivity(Intent(this, HistoryActivity::class.java))
            R.id.nav_item_help -> startActivity(Intent(this, SupportActivity::class.java))
            R.id.nav_item_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.nav_item_profile -> startActivity(Intent(this, ProfileActivity::class.java))
            R.id.nav_item_logout -> logOut()
            R.id.nav_item_registration -> startActivity(Intent(this, RegistrationActivity::class.java))
        }

        // Every item, including an unmatched id, is reported as handled.
        return true
    }

    open fun logOut() {
        Log.d(LOG, "logOut()")

        // Emptying the lists drops listeners registered by other screens, such as LoadingActivity,
        // so none of them can navigate after logout.
        SyncServerAdapter.syncCompletedListeners.clear()
        SyncServerAdapter.syncErrorListeners.clear()

        // With no sync running, local data is cleared and login opens at once.
        if (!SyncServerAdapter.isSyncNow) {
            LocalStorageData.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {

            // During a sync, clearing waits for its result, and both completion and error end at
            // LoginActivity with the data cleared.
            SyncServerAdapter.syncCompletedListeners.add(object: SyncServerAdapter.OnSyncCompletedListener {
                override fun onSyncCompleted() {
                    LocalStorageData.clear(this@BaseActivity)
                    startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                    finish()
                }
            })

            SyncServerAdapter.syncErrorListeners.add(object: SyncServerAdapter.OnSyncErrorListener {
                override fun onSyncError(error: String) {
                    // On error, the message is shown as a toast before the logout still goes
                    // ahead.
                    Toast.makeText(this@BaseActivity, error, Toast.LENGTH_LONG).show()
                    LocalStorageData.clear(this@BaseActivity)
                    startActivity(Intent(this@BaseActivity, LoginActivity::class.java))
                    finish()
                }
            })

        }
    }

    /**
     * The lookup is null-safe, so on a layout without progressBarContainer both methods do
     * nothing.
     */
    open fun showProgressBar() {
        findViewById<View>(R.id.progressBarContainer)?.visibility = View.VISIBLE
    }

    open fun hideProgressBar() {
        findViewById<View>(R.id.progressBarContainer)?.visibility = View.GONE
    }

    /**
     * Extension that subclasses call on a subscription so it is disposed in onDestroy.
     */
    fun Disposable.disposeAtTheEnd() {
        compositeDisposable.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Disposing the composite ends every subscription added to it; with RxJava's
        // CompositeDisposable, anything added afterwards is disposed immediately.
        compositeDisposable.dispose()
    }
}
