/*
 * Robolectric tests of the app's entry: the manifest's launcher, the splash's choice of first
 * screen, and the tutorial that leads to login. screenAfterSplash builds the launcher activity as
 * Android would and reads the screen it starts. The routing test calls it three times and changes
 * UserConfig between calls, so each call reads the route for the settings made so far. The
 * tutorial tests drive the slide buttons, then read UserConfig and the started intent.
 */
package com.jalsatix.doki

import android.content.Intent
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.ui.activity.SplashActivity
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.activity.tutorial.TutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Launches the launcher activity as Android does and returns the screen the splash opens. */
    private fun screenAfterSplash(): String? {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // The looper is advanced in two steps to pin the delay down: nothing may start by 2100 ms,
        // and a screen must start by 2200 ms.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        assertNull("the splash waits 2.2 s", shadowOf(app).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // nextStartedActivity also removes the intent, so each later call in the same test reads
        // only the screen from its own splash.
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun appStartsFromItsManifestWithTheSplash() {
        // The application object must be the app's own class, built from the manifest.
        assertTrue(app is DokiApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
    }

    @Test
    fun splashRoutesByTutorialAndToken() {
        // With the tutorial not yet shown, the splash opens the tutorial; once it is shown but
        // there is no token, login; with a token, the home screen.
        assertEquals(TutorialActivity::class.java.name, screenAfterSplash())
        UserConfig.setTutorialShown(true)
        assertEquals(LoginActivity::class.java.name, screenAfterSplash())
        UserConfig.setAuthToken("token")
        assertEquals(SummaryActivity::class.java.name, screenAfterSplash())
    }

    @Test
    fun tutorialSlidesTurnAndTheLastOneOpensLogin() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.slidesViewPager)
        val next = tutorial.findViewById<Button>(R.id.nextBtn)
        // Three clicks from slide 0 reach index 3, the last slide. There the button turns to the
        // begin action, and nothing has been started yet.
        repeat(3) { next.performClick() }
        ShadowLooper.idleMainLooper()
        assertEquals(3, pager.currentItem)
        assertEquals(tutorial.getString(R.string.begin_action), next.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)

        next.performClick()
        assertTrue(UserConfig.isTutorialShown())
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login intent must clear the task, so back does not return to the tutorial.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun skipMarksTheTutorialShownAndOpensLogin() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // Skip must give the same result as finishing the slides.
        tutorial.findViewById<Button>(R.id.skipBtn).performClick()
        assertTrue(UserConfig.isTutorialShown())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
