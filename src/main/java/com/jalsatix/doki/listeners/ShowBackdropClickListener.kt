/*
 * Slides a sheet view down by almost the screen height, and back up again on each click. The
 * constructor reads the display height once and casts the context to Activity, which throws for
 * any other context. Each click flips backdropShown, ends any running slide and starts a new 500
 * ms translationY animation, with the interpolator if one is given.
 */
package com.jalsatix.doki.listeners

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Interpolator
import android.view.inputmethod.InputMethodManager
import android.animation.AnimatorSet
import android.animation.ObjectAnimator

class ShowBackdropClickListener @JvmOverloads constructor(context: Context,
                                private val sheet: View,
                                private val interpolator: Interpolator? = null)
    : View.OnClickListener {
    private var backdropShown = false
    private var animatorSet = AnimatorSet()
    private val height: Int

    init {
        val displaymetrics = DisplayMetrics()
        (context as Activity).windowManager
                .defaultDisplay.getMetrics(displaymetrics)
        height = displaymetrics.heightPixels
    }

    override fun onClick(view: View) {
        // backdropShown still holds its old value here, so the keyboard is hidden only when the
        // sheet is opening.
        if (!backdropShown) {
            hideKeyboard()
        }
        backdropShown = !backdropShown
        // Cancel the existing animations
        animatorSet.removeAllListeners()
        animatorSet.end()
        animatorSet.cancel()
        // Each slide gets a set of its own, which the next click can end.
        animatorSet = AnimatorSet()
        // On a 1920-pixel display this gives 1720, so the open sheet moves down by 1720 pixels.
        val height = height-200
        // Animate the content View.
        val animator = ObjectAnimator.ofFloat(sheet, "translationY",
                if (backdropShown) height.toFloat() else 0f)
        animator.duration = 500
        interpolator?.let { animator.interpolator = it }
        animatorSet.play(animator)
        animatorSet.start()
    }
    fun hideKeyboard() {
        val imm = sheet.context.getSystemService(
                Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null)
            imm!!.hideSoftInputFromWindow(sheet.windowToken, 0)
    }
}
