/*
 * Displays one tutorial slide made of an image and a text resource, which are passed as fragment
 * arguments by newInstance. onCreate copies the ids out of the arguments, and onViewCreated
 * applies them to the inflated layout. The arguments therefore have to be set before the fragment
 * is created.
 */
package com.jalsatix.doki.ui.activity.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.jalsatix.doki.R

private const val KEY_IMAGE = "KEY_IMAGE"
private const val KEY_TEXT = "KEY_TEXT"

class SlideFragment : Fragment() {
    var layoutRes = R.layout.fragment_slide
    /**
     * The value -1 marks "no resource". Only positive ids are applied, so a 0 from a missing
     * argument key (Bundle.getInt's default) also leaves the layout's own content in place.
     */
    var imageId = -1
    var textId = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            imageId = it.getInt(KEY_IMAGE)
            textId = it.getInt(KEY_TEXT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() is the view just passed in, since onCreateView has returned a non-null
        // layout by this point.
        if(imageId > 0) requireView().findViewById<AppCompatImageView>(R.id.slideImage).setImageResource(imageId)
        if(textId > 0) requireView().findViewById<AppCompatTextView>(R.id.slideText).setText(textId)
    }

    companion object {
        @JvmStatic
        fun newInstance(imageId: Int, textId: Int) =
            SlideFragment().apply {
                // Ids travel in the arguments Bundle rather than only in fields, so they survive
                // when the framework recreates the fragment.
                arguments = Bundle().apply {
                    putInt(KEY_IMAGE, imageId)
                    putInt(KEY_TEXT, textId)
                }
            }
    }
}
