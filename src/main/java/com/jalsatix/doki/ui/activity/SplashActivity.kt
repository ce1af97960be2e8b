/*
 * Shows an animated splash for 2200 ms, then opens the screen chosen in onCreate. A stored auth
 * token leads to the summary, an unseen tutorial leads to the tutorial, and anything else leads to
 * login. The choice is kept in delayIntent, and a delayed Runnable on the handler starts it and
 * then finishes the splash.
 */
package com.jalsatix.doki.ui.activity

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalsatix.doki.DokiApplication
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.tutorial.TutorialActivity

class SplashActivity : AppCompatActivity() {
    var delayIntent: Intent? = null
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        DokiApplication.wasBackgrounded = false

        // When dummy_launch is true, delayIntent stays null, so the timer only finishes the
        // splash.
        if (!intent.getBooleanExtra("dummy_launch", false)) {
            if (!UserConfig.getAuthToken().isNullOrEmpty()) {
                delayIntent = Intent(this, SummaryActivity::class.java)

                // documentId is forwarded only on the logged-in path, where the summary screen
                // receives it.
                if (intent.getStringExtra("documentId") != null) {
                    delayIntent?.putExtra("documentId", intent.getStringExtra("documentId"))
                }
            } else if (!UserConfig.isTutorialShown()) {
                delayIntent = Intent(this, TutorialActivity::class.java)
            } else {
                delayIntent = Intent(this, LoginActivity::class.java)
            }

            // The new screen becomes the root of a cleared task, so Back does not return to the
            // splash.
            delayIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        initHandler(2200)

        val splashView = findViewById<ConstraintLayout>(R.id.mainSplashView)
        // The safe cast leaves animation null when the background is not an AnimationDrawable,
        // which skips all the calls below.
        val animation = splashView.background as? AnimationDrawable
        animation?.setEnterFadeDuration(500)
        animation?.setExitFadeDuration(1000)
        animation?.setOneShot(true)
        animation?.start()
    }


    /**
     * timer is in milliseconds; 2200 closes the splash about 2.2 seconds after onCreate.
     */
    private fun initHandler(timer: Int) {
        handler.postDelayed(object : Runnable {
            override fun run() {
                delayIntent?.let {
                    startActivity(it)
                }
                finish()
            }
        }, timer.toLong())
    }

    override fun onDestroy() {
        // A splash left before its time opens no next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
