/*
 * Shows import progress. onCreate renders the started message with a pluralized document count and
 * starts two rotating ellipse animations. The caller later calls showSuccessMessage, which stops
 * the animations, hides the progress layout, rewrites the title with the results and enables a
 * button that opens SummaryActivity. Views are looked up by id on each call, so stopAnimation and
 * showSuccessMessage need the dialog's content to exist, which means the dialog must already have
 * been shown.
 */
package com.jalsatix.doki.ui.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.fromHtml
import com.jalsatix.doki.helpers.getPluralString
import com.jalsatix.doki.ui.activity.main.SummaryActivity

class ImportDialog(context: Context, val count: Int) : Dialog(context, R.style.CustomDialogTheme) {

    init {
        // Requires an Activity context, and the cast throws otherwise; ownerActivity is later used
        // to build the SummaryActivity intent.
        ownerActivity = context as Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_import)
        val str = context.getString(
            R.string.import_started,
            context.getPluralString(R.plurals.documents_import, count)
        )
        findViewById<TextView>(R.id.importTitleTV).text = str.fromHtml()
        startAnimation()
    }

    fun startAnimation() {
        val bigEllipseRotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation_big)
        // fillAfter keeps each ellipse at its final rotation when the animation ends, instead of
        // snapping back.
        bigEllipseRotateAnimation.fillAfter = true
        findViewById<AppCompatImageView>(R.id.bigEllipse).startAnimation(bigEllipseRotateAnimation)

        val middleEllipseRotateAnimation =
            AnimationUtils.loadAnimation(context, R.anim.rotation_middle)
        middleEllipseRotateAnimation.fillAfter = true
        findViewById<AppCompatImageView>(R.id.middleEllipse).startAnimation(
            middleEllipseRotateAnimation
        )
    }

    fun stopAnimation() {
        findViewById<ConstraintLayout>(R.id.progressBarLayout).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.bigEllipse).clearAnimation()
        findViewById<AppCompatImageView>(R.id.middleEllipse).clearAnimation()
    }

    fun showSuccessMessage(sent: Int, notSent: Int) {
        stopAnimation()

        var str = context.getString(
            R.string.images_import_finish,
            context.getPluralString(R.plurals.documents_import, sent)
        )
        // The rejected-images sentence is added only when something was refused; for sent = 5,
        // notSent = 0 the text holds just the finish and will-be-available sentences.
        if (notSent > 0) {
            str += " " + context.getString(
                R.string.rejected_images,
                context.getPluralString(R.plurals.pictures_import, notSent)
            )
        }
        str += " " + context.getString(R.string.will_be_available_soon)
        findViewById<TextView>(R.id.importTitleTV).text = str
        findViewById<Button>(R.id.toDocsButton).isEnabled = true
        findViewById<Button>(R.id.toDocsButton).alpha = 1.0f
        findViewById<Button>(R.id.toDocsButton).setOnClickListener {
            dismiss()
            context.startActivity(Intent(ownerActivity, SummaryActivity::class.java))
        }
    }
}
