/*
 * Runs the first data sync behind a spinning loading screen, then opens SummaryActivity on success
 * or shows the error text and a retry button on failure. onCreate initialises Paper and saves
 * LocalStorageData, then starts the first sync. syncData hides the button, shows progress, adds
 * one completion listener and one error listener to SyncServerAdapter's shared lists, and only
 * then calls syncAdapter.syncData(). The progress overrides add the ellipse rotation and the
 * status text to the inherited progress display.
 */
package com.jalsatix.doki.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jalsatix.doki.R
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.sync.SyncServerAdapter
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import io.paperdb.Paper

class LoadingActivity : AuthActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        Log.d("LoadingActivity", "onCreate")

        // Paper is initialised with this activity as context before LocalStorageData is created
        // and saved.
        Paper.init(this)

        val localStorageData = LocalStorageData()
        localStorageData.SaveToBook()

        // syncData never reads its view argument; it looks the button up again by id.
        val view = findViewById<View>(R.id.syncButton)

        syncData(view)
    }

    fun startAnimation() {
        val bigClip = AnimationUtils.loadAnimation(this, R.anim.rotation_big)
        // fillAfter keeps each ellipse at its last rotated frame instead of snapping back when the
        // animation ends.
        bigClip.fillAfter = true

        val bigImage = findViewById<AppCompatImageView>(R.id.bigEllipse)
        bigImage.startAnimation(bigClip)

        val middleClip = AnimationUtils.loadAnimation(this, R.anim.rotation_middle)
        middleClip.fillAfter = true

        val middleImage = findViewById<AppCompatImageView>(R.id.middleEllipse)
        middleImage.startAnimation(middleClip)
    }

    fun stopAnimation() {
        val bigImage = findViewById<AppCompatImageView>(R.id.bigEllipse)
        bigImage.clearAnimation()

        val middleImage = findViewById<AppCompatImageView>(R.id.middleEllipse)
        middleImage.clearAnimation()
    }

    override fun showProgressBar() {
        super.showProgressBar()
        startAnimation()

        // The same text view holds the progress message during a sync and the error message after
        // a failed one.
        findViewById<AppCompatTextView>(R.id.syncErrorText)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.syncErrorText)?.setText(R.string.sync_process_text)
    }

    override fun hideProgressBar() {
        super.hideProgressBar()
        stopAnimation()

        findViewById<AppCompatTextView>(R.id.syncErrorText)?.visibility = View.INVISIBLE
    }

    /**
     * The retry entry point, which simply reruns syncData with the clicked view.
     */
    fun syncButtonClicked(view: View) {
        syncData(view)
    }

    fun syncData(view: View) {
        val btnSync = findViewById<Button>(R.id.syncButton)
        // The button stays gone while a sync runs; only the error listener shows it again.
        btnSync.visibility = View.GONE

        showProgressBar()

        // These listener lists live on SyncServerAdapter, not on this activity, and
        // BaseActivity.logOut clears them.
        SyncServerAdapter.syncCompletedListeners.add(object: SyncServerAdapter.OnSyncCompletedListener {
            override fun onSyncCompleted() {
                hideProgressBar()

                val summaryIntent = Intent(applicationContext, SummaryActivity::class.java)
                // Clearing the task makes the summary screen its root, so Back cannot return to
                // this loading screen.
                summaryIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(summaryIntent)
            }
        })

        SyncServerAdapter.syncErrorListeners.add(object: SyncServerAdapter.OnSyncErrorListener {
            override fun onSyncError(error: String) {
                hideProgressBar()
                val btn = findViewById<Button>(R.id.syncButton)
                btn?.visibility = View.VISIBLE

                findViewById<AppCompatTextView>(R.id.syncErrorText)?.visibility = View.VISIBLE
                // The adapter's error string replaces the progress message set in showProgressBar.
                findViewById<AppCompatTextView>(R.id.syncErrorText)?.text = error
            }
        })

        // The sync starts only after both listeners are registered, so its outcome reaches them.
        syncAdapter.syncData()
    }

    /**
     * Back is ignored, so the user cannot leave while the sync or its retry is pending.
     */
    override fun onBackPressed() {
        // do nothing
    }
}
