/*
 * Base screen for signed-in users. On create and on each resume it rebuilds the local sync state
 * and logs out when there is no auth token or, outside LoadingActivity, the first sync has not
 * completed. A resume after backgrounding restarts through SplashActivity unless the intent is a
 * share or carries a documentId. Otherwise the resume registers this activity as the sync listener
 * and calls checkNetworkStateAndSync, which asks the server for update info, shows a toast or
 * update dialog, and starts the storage sync. Subclasses call initAppBar to wire the bottom-bar
 * buttons, and handleIntent routes deep links to handleAppDeepLink.
 */
package com.jalsatix.doki.ui.activity.base

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalsatix.doki.DokiApplication
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.UpdateResponse
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.openMarket
import com.jalsatix.doki.helpers.toastLong
import com.jalsatix.doki.interfaces.SimpleCallback
import com.jalsatix.doki.network.retrofit.DokiMainClient
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.LoadingActivity
import com.jalsatix.doki.ui.activity.SplashActivity
import com.jalsatix.doki.ui.activity.main.CameraActivity
import com.jalsatix.doki.ui.activity.main.HelpersActivity
import com.jalsatix.doki.ui.activity.main.SearchActivity
import com.jalsatix.doki.ui.activity.main.SettingsActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.dialogs.AppUpdateDialog

import io.paperdb.Paper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

/**
 * Implements OnSyncCompletedListener so that a finished sync moves nextSyncTime forward and
 * rebuilds localStorageData.
 */
open class AuthActivity : BaseActivity(), SyncServerAdapter.OnSyncCompletedListener {

    /**
     * Stored in Paper's default book, so the value survives app restarts. It reads -1 until
     * written, which makes the elapsed-time check in onResume pass at once.
     */
    var lastRegstrationNotificationShownTimeInMs: Long
        get() {
            return Paper.book().read("LAST_REGISTRATION_NOTIFICATION_SHOWN_IN_MS", -1L) as Long
        }
        set(value) {
            Paper.book().write("LAST_REGISTRATION_NOTIFICATION_SHOWN_IN_MS", value)
        }

    /**
     * One minute. onResume calls showRegistrationNotification only when more than this many
     * milliseconds have passed since the stored time.
     */
    var showRegistrationNotificationPeriodicInMs = 60 * 1000L

    fun showRegistrationNotification() {
    }

    /**
     * Assigned in onCreate only when an access token exists. syncStorage reads it, so it must be
     * initialized before any sync is requested.
     */
    lateinit var syncAdapter: SyncServerAdapter

    /**
     * Re-created in onCreate, onResume and onSyncCompleted; needLogoutUser reads its
     * firstSyncCompleted flag.
     */
    lateinit var localStorageData: LocalStorageData

    /**
     * Reads the token through the accessToken getter on every call, so a token stored or cleared
     * later is seen without recreating the activity.
     */
    fun userAuthenticated(): Boolean {
        return accessToken != null
    }

    /**
     * The custom getter asks UserConfig on every read, so the false initializer never affects what
     * callers get.
     */
    var userNotRegistered: Boolean = false
        get() = UserConfig.isNotRegistered()

    var bottomAppBarMainLogoImageButton: AppCompatImageButton? = null

    var bottomAppBarHelpersImageButton: AppCompatImageButton? = null

    var bottomAppBarSearchImageButton: AppCompatImageButton? = null

    var bottomAppBarMenuImageButton: AppCompatImageButton? = null

    /**
     * Each read goes to UserConfig.getAuthToken(), so the accessToken!! in onCreate reads the
     * token again right after the null check.
     */
    var accessToken: String? = null
        get() = UserConfig.getAuthToken()

    var bottomAppBarFabButton: FloatingActionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is built and the listener added only when a token exists. onDestroy removes
        // the listener from the shared companion list.
        if (userAuthenticated()) {
            syncAdapter = SyncServerAdapter(this, accessToken!!)
            SyncServerAdapter.syncCompletedListeners.add(this)
        }

        localStorageData = LocalStorageData()
        // Runs after the adapter setup, so a user without a token is logged out without an adapter
        // ever being built.
        if(needLogoutUser(localStorageData))
        {
            logOut()
        }
    }

    fun initAppBar() {
        initAppBar(window.decorView.rootView)
    }

    /**
     * A findViewById lookup returns null when the layout lacks that view. The safe calls below
     * then skip that button, so the method also works on layouts without a full bottom bar.
     */
    fun initAppBar(rootView: View) {
        //If activity has appbar - init required views and set listeners
        bottomAppBarMainLogoImageButton = rootView.findViewById(R.id.bottom_app_bar_main_logo_image_button)
        bottomAppBarHelpersImageButton = rootView.findViewById(R.id.bottom_app_bar_programs_image_button)
        bottomAppBarSearchImageButton = rootView.findViewById(R.id.bottom_app_bar_search_image_button)
        bottomAppBarMenuImageButton = rootView.findViewById(R.id.bottom_app_bar_menu_image_button)
        bottomAppBarFabButton = rootView.findViewById(R.id.bottom_app_bar_fab)

        //Add listeners
        bottomAppBarMainLogoImageButton?.setOnClickListener { bottomAppBarMainLogoImageButtonClicked(it) }
        bottomAppBarHelpersImageButton?.setOnClickListener { bottomAppBarHelpersImageButtonClicked(it) }
        bottomAppBarSearchImageButton?.setOnClickListener { bottomAppBarSearchImageButtonClicked(it) }
        bottomAppBarMenuImageButton?.setOnClickListener { bottomAppBarMenuImageButtonClicked(it) }
        bottomAppBarFabButton?.setOnClickListener { bottomAppBarFabButtonClicked(it) }
    }

    /**
     * Tints every bar button with colorTint, then tints the given one with colorPrimaryTint.
     * Passing null leaves all of them inactive. The FAB is never tinted here.
     */
    fun setBottomAppBarImageButtonActive(imageButton: AppCompatImageButton?) {

        //Deactivate all
        bottomAppBarMainLogoImageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorTint), PorterDuff.Mode.SRC_IN)
        bottomAppBarHelpersImageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorTint), PorterDuff.Mode.SRC_IN)
        bottomAppBarSearchImageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorTint), PorterDuff.Mode.SRC_IN)
        bottomAppBarMenuImageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorTint), PorterDuff.Mode.SRC_IN)

        //Activate right
        imageButton?.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryTint), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Each bar handler starts its screen with overridePendingTransition(0, 0), so switching
     * between screens shows no animation.
     */
    fun bottomAppBarMainLogoImageButtonClicked(view: View) {
        val intent = Intent(this, SummaryActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun bottomAppBarHelpersImageButtonClicked(view: View) {
        val intent = Intent(this, HelpersActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun bottomAppBarSearchImageButtonClicked(view: View) {
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun bottomAppBarMenuImageButtonClicked(view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Example: with a token in SummaryActivity and firstSyncCompleted false, this returns true and
     * the user is logged out. In LoadingActivity the same state returns false, because that screen
     * is exempt from the first-sync rule. With no token it is always true.
     */
    fun needLogoutUser(localStorageData: LocalStorageData) : Boolean{
        return !userAuthenticated() || (!(this is LoadingActivity) && !localStorageData.firstSyncCompleted)
    }

    fun bottomAppBarFabButtonClicked(view: View) {
        val intent = Intent(this, CameraActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    override fun onSyncCompleted() {
        // Delays the next time-based check by 300,000 ms (five minutes). checkNetworkStateAndSync
        // compares nextSyncTime with the current time.
        nextSyncTime = System.currentTimeMillis() + 5 * 60 * 1000
        localStorageData = LocalStorageData()
    }

    override fun onDestroy() {
        super.onDestroy()
        SyncServerAdapter.syncCompletedListeners.remove(this)
    }

    override fun onResume() {
        super.onResume()

        // Returning from background restarts via the splash screen, except for shares and document links
        if (DokiApplication.wasBackgrounded && intent?.action != Intent.ACTION_SEND
                && intent?.action != Intent.ACTION_SEND_MULTIPLE && intent.getStringExtra("documentId") == null) {
            val i = Intent(this, SplashActivity::class.java)
            i.putExtra("dummy_launch", true)
            startActivity(i)
            // Returning here skips the logout check, listener registration and sync for this
            // resume.
            return
        }

        localStorageData = LocalStorageData()
        if(needLogoutUser(localStorageData))
        {
            logOut()
            return
        }

        // A single companion slot, so the most recently resumed activity replaces any earlier one.
        SyncServerAdapter.activitySyncCompletedListener = this

        displayUnreadDocumentCountInNavigationView()
        checkNetworkStateAndSync()

        if(userNotRegistered) {
            // Example: a stored time of -1 at now = 1,000,000 gives a difference of 1,000,001,
            // which exceeds 60,000, so the call runs.
            val currentTimeInMs = Calendar.getInstance().timeInMillis
            if (currentTimeInMs - lastRegstrationNotificationShownTimeInMs > showRegistrationNotificationPeriodicInMs) {
                showRegistrationNotification()
            }
        }
    }

    fun displayUnreadDocumentCountInNavigationView() {

    }

    fun checkNetworkStateAndSync() {
        val currentInternetCheckState = this.isInternetAvaliable()
        // Proceeds when connectivity differs from the recorded state or nextSyncTime has passed,
        // and only when online. Example: recorded true, now offline means the state changed, but
        // no request is made.
        if (lastInternetCheckState != currentInternetCheckState || System.currentTimeMillis() > nextSyncTime) {
            if (currentInternetCheckState) {
                updateServerVersion()
                val disp = checkUpdate().subscribe({

                    // lastInternetCheckState is updated only here, so when usingEnabled() is
                    // false, a changed connectivity state triggers the request again on later
                    // calls.
                    if (it.usingEnabled()) {
                        lastInternetCheckState = currentInternetCheckState
                        syncStorage()
                    }

                    // windowType selects the UI: a toast, a dialog with a no-op later callback, or
                    // a dialog with only the update callback. Any other value shows nothing.
                    val windowType = it.windowType
                    if (windowType == UpdateResponse.MESSAGE_TOAST) {
                        toastLong(it.text)
                    } else if (windowType == UpdateResponse.MESSAGE_DIALOD) {
                        val dialogBuilder = AppUpdateDialog(this, it.text)
                                .setUpdateCallback(object : SimpleCallback {
                                    override fun call() {
                                        startActivity(applicationContext.openMarket())
                                    }
                                }).setLaterCallback(object : SimpleCallback {
                                    override fun call() {

                                    }
                                })
                        dialogBuilder.show()
                    } else if (windowType == UpdateResponse.MESSAGE_DIALOD_BLOCK_ALL) {
                        val dialogBuilder = AppUpdateDialog(this, it.text)
                                .setUpdateCallback(object : SimpleCallback {
                                    override fun call() {
                                        startActivity(applicationContext.openMarket())
                                    }
                                })
                        dialogBuilder.show()
                    }

                }, {
                    // If the update check fails, the storage sync still runs.
                    it.printStackTrace()
                    syncStorage()
                })
                disp.disposeAtTheEnd()
            }
        }
    }

    fun toggleNetworkState() {
        // When the recorded state matched the real one, flipping it makes the next
        // checkNetworkStateAndSync see a change and run regardless of nextSyncTime.
        lastInternetCheckState = !lastInternetCheckState
    }

    fun syncStorage() {
        // Delegates to the companion SyncOrScheduleSync, which receives this activity's adapter,
        // so syncAdapter must already be set.
        SyncServerAdapter.SyncOrScheduleSync(syncAdapter)
    }

    fun checkUpdate(): Observable<UpdateResponse> {
        // Subscribed on the io scheduler and observed on the main thread, so the subscriber in
        // checkNetworkStateAndSync can show toasts and dialogs directly.
        return DokiMainClient.create(UserConfig.getServerUrl())
                .checkUpdate("android", 102)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun updateServerVersion() {
        // Does nothing once serverVerion is set. A successful fetch caches the version in
        // UserConfig and sets the next update 86,400,000 ms (one day) ahead; until then the cached
        // value is read instead. A failed fetch leaves the next-update time unchanged, so the next
        // call tries again.
        if (serverVerion == null) {
            val nextServerVersionUpdate = UserConfig.getNextServerVersionUpdate()

            if (System.currentTimeMillis() > nextServerVersionUpdate) {
                DokiMainClient.create(UserConfig.getServerUrl())
                        .getServerVersion()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            serverVerion = it
                            UserConfig.setServerVersion(serverVerion)
                            UserConfig.setNextServerVersionUpdate(System.currentTimeMillis() + 24 * 60 * 60 * 1000)
                        }, {
                            it.printStackTrace()
                        })
                        // Disposed with the screen; the next screen's resume asks again.
                        .disposeAtTheEnd()
            } else {
                serverVerion = UserConfig.getServerVersion()
            }
        }
    }

    /**
     * Opens or closes the navigation drawer
     */
    fun menuButtonClicked(view: View) {
        Log.d("MENU_CLICKED", "CLICKED")
        // The layout must contain drawer_layout; otherwise isDrawerOpen is called on null and
        // throws.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(Gravity.START)) {
            Log.d("MENU_CLICKED", "CLOSE")
            drawer.closeDrawer(Gravity.START)
        } else {
            Log.d("MENU_CLICKED", "OPEN")
            drawer.openDrawer(Gravity.START)
        }
    }

    protected open fun handleIntent(intent: Intent?) {
        // Null intents are ignored. Only intents with data reach handleAppDeepLink, and its
        // returned id is dropped here, so subclasses override one of the two to use it.
        intent ?: return
        logd("handleIntent()  Action->" + intent.action + "  DeepLink->" + intent.dataString)
        intent.data?.let {
            logd("Deep link clicked " + intent.dataString)
            handleAppDeepLink(intent.data)
        }
    }


    /**
     * Override for handling uri data
     */
    open protected fun handleAppDeepLink(uri: Uri?): String? {
        uri?.let {
            logd("handleAppDeepLink() ${uri.path}")
            try {
                // Example: a uri with scheme and host whose path is /app/docs/42 returns "42".
                // Other uris only log their query parameter names and return null, as does a uri
                // missing a scheme or host. Exceptions, such as from path!! on a null path, are
                // caught and also give null.
                if ((it.scheme != null) && (it.host != null)) {
                    logd("lastPathSegment ${it.lastPathSegment}")
                    if (it.path!!.contains("/docs")) {
                        return it.lastPathSegment
                    }
                    // is there params?
                    val oParaNames = it.queryParameterNames
                    if ((oParaNames != null) && !oParaNames.isEmpty()) {
                        oParaNames.forEach {
                            logd("queryParam -> " + it)
                        }
                    } else {
                        logd("no query Params")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
        logd("handleAppDeepLink() uri = null ")

        return null
    }


}
