/*
 * Shared fragment base whose two helpers toggle the progress_bar_container ConstraintLayout found
 * in a given view between visible and gone.
 */
package com.jalsatix.doki.ui.fragments

import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.jalsatix.doki.R

open class BaseFragment: Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    fun showProgressBar(view: View){
        view.findViewById<ConstraintLayout>(R.id.progress_bar_container).visibility = View.VISIBLE
    }

    fun hideProgressBar(view: View){
        // GONE also frees the container's layout space, unlike INVISIBLE.
        view.findViewById<ConstraintLayout>(R.id.progress_bar_container).visibility = View.GONE
    }


}
