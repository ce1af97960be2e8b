/*
 * Shows one image file in a zoomable PhotoView loaded by Glide, with a close button and a share
 * button that sends the file to other apps through a FileProvider content URI.
 */
package com.jalsatix.doki.ui.activity.view.document

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.jalsatix.doki.R

import java.io.File

/**
 * The file travels in the arguments, so the fragment manager can recreate the dialog with the
 * no-argument constructor after a rotation or a process restore.
 */
class ImageViewDialog() : DialogFragment() {

    constructor(imageFile: File) : this() {
        arguments = Bundle().apply { putSerializable("imageFile", imageFile) }
    }

    /**
     * Read from the arguments on each access; requireArguments throws if the dialog was built
     * without the file constructor.
     */
    val imageFile: File
        get() = requireArguments().getSerializable("imageFile") as File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.ImageDialog)
        // With cancelling turned off, back presses and outside taps leave the dialog open, so the
        // close button is the way out.
        setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.image_view_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener {this.dismiss()}
        requireView().findViewById<AppCompatImageButton>(R.id.shareButton).setOnClickListener {
            val context = requireContext()
            // The authority must match a FileProvider declared by the app, and the file must lie
            // under that provider's configured paths, or getUriForFile throws
            // IllegalArgumentException.
            val photoURI = FileProvider.getUriForFile(context, "com.jalsatix.doki.provider", imageFile)
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, photoURI)
                type = "image/jpeg"
            }
            startActivity(Intent.createChooser(intent, null))
        }

        Glide.with(this)
            .load(imageFile)
            .into(requireView().findViewById<PhotoView>(R.id.scalableImage))

    }
}
