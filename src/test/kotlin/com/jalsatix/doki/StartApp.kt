/*
 * Runs the app's start as a test. It builds the launcher activity with the manifest's launch
 * intent, advances the main looper past the splash delay, then builds whichever activity the
 * splash started, using that activity's own intent. The opened screen's visible texts are printed
 * in view order. Its decor view is then measured, laid out and drawn into a bitmap that is saved
 * as a PNG.
 */
package com.jalsatix.doki

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.jalsatix.doki.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start (README's start command): does the host's part as Android would, creating the app from
 * its manifest and launching the launcher activity; after the splash it prints the screen that
 * opened with its visible texts and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // 2200 ms of looper time covers the splash delay, so the next screen has been started by
        // the time the queue is read.
        ShadowLooper.idleMainLooper(2200, TimeUnit.MILLISECONDS)

        val next = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        ShadowLooper.idleMainLooper()

        println("Opened: ${screenClass.name}")
        val root = screen.window.decorView
        visibleTexts(root).forEach { println("  $it") }

        val metrics = app.resources.displayMetrics
        // The decor view is sized exactly to the display before drawing, so the layout and the
        // bitmap share the same width and height.
        root.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its target folder must exist for the
        // stream to open.
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
     * whole. Buttons and edit fields count as TextViews, blank texts are dropped, and children are
     * visited in order.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
