/*
 * Shows the device's images in a three-column grid inside a bottom sheet and hands what the user
 * picks to its host. All settings travel in the arguments Bundle that Builder fills, and the
 * getters below read it back on each use, so a sheet must be made by build(). A tap goes from the
 * adapter's click listener to onImageClicked. In single mode the image is reported at once and the
 * sheet dismisses; in multi mode the image is toggled in selectedUris and the done button reports
 * the whole list. The host is looked up again on every call and cast with as?, so a host that
 * lacks an interface is skipped silently.
 */
package com.jalsatix.doki.ui.picker

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.jalsatix.doki.R

/**
 * A bottom sheet with the device's images, newest first. The host (parent fragment, else the
 * activity) receives the selection through the listener interfaces and loads the thumbnails.
 */
class BSImagePicker : BottomSheetDialogFragment() {

    interface OnSingleImageSelectedListener {
        fun onSingleImageSelected(uri: Uri, tag: String)
    }

    interface OnMultiImageSelectedListener {
        fun onMultiImageSelected(uriList: MutableList<Uri>, tag: String)
    }

    interface ImageLoaderDelegate {
        fun loadImage(imageUri: Uri, ivImage: ImageView)
    }

    companion object {
        private const val ARG_PROVIDER_AUTHORITY = "providerAuthority"
        private const val ARG_MULTI_SELECT = "multiSelect"
        private const val ARG_MAX_MULTI_SELECT_COUNT = "maximumMultiSelectCount"
        private const val ARG_MULTI_SELECT_DONE_TEXT_COLOR = "multiSelectDoneTextColor"
        private const val ARG_TAG = "tag"
    }

    // Chosen images in the order they were tapped; a second tap removes one.
    private val selectedUris = mutableListOf<Uri>()
    /**
     * Assigned in onCreateView; onImageClicked touches it in multi mode, and the taps that reach
     * it come from that view.
     */
    private lateinit var doneButton: MaterialButton

    /**
     * Recomputed on every use: the parent fragment when the sheet is shown as a child, otherwise
     * the Context, which for an attached fragment is its activity.
     */
    private val listenerHost get() = parentFragment ?: context
    private val multiSelect get() = requireArguments().getBoolean(ARG_MULTI_SELECT)
    /**
     * Passed back unchanged with every result; an absent tag becomes the empty string.
     */
    private val pickerTag get() = requireArguments().getString(ARG_TAG) ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bs_image_picker, container, false)

        doneButton = view.findViewById(R.id.picker_done_button)
        if (multiSelect) {
            // 0 is the Builder's default and means no color was chosen, so the button keeps the
            // color its layout gives it.
            val doneTextColor = requireArguments().getInt(ARG_MULTI_SELECT_DONE_TEXT_COLOR)
            if (doneTextColor != 0) doneButton.setTextColor(ContextCompat.getColor(requireContext(), doneTextColor))
            // An empty selection would start an upload that never reports a result.
            doneButton.isEnabled = false
            // The host gets a copy made by toMutableList, in tap order, so later changes to
            // selectedUris don't reach it; the sheet then closes.
            doneButton.setOnClickListener {
                (listenerHost as? OnMultiImageSelectedListener)?.onMultiImageSelected(selectedUris.toMutableList(), pickerTag)
                dismiss()
            }
        } else {
            // Single mode reports on the tap itself, so no done button is needed.
            doneButton.visibility = View.GONE
        }

        with(view.findViewById<RecyclerView>(R.id.picker_recycler_view)) {
            layoutManager = GridLayoutManager(context, 3)
            // queryImages runs here once, so the grid lists the images present when the view was
            // created.
            adapter = ImageAdapter(queryImages())
        }
        return view
    }

    /**
     * Asks MediaStore for only the _ID column, newest DATE_ADDED first, and turns each id into a
     * content Uri under the external images collection; column 0 is that _ID. A null cursor gives
     * an empty list, and use closes the cursor.
     */
    private fun queryImages(): List<Uri> {
        val uris = mutableListOf<Uri>()
        requireContext().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            null,
            null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)))
            }
        }
        return uris
    }

    /**
     * Example in multi mode with a maximum of 3 and three chosen: a fourth tap leaves the list
     * alone, while tapping a chosen one removes it and frees a slot. After any tap the tile is
     * rebound and done stays enabled only while something is chosen.
     */
    private fun onImageClicked(uri: Uri, position: Int, adapter: ImageAdapter) {
        if (!multiSelect) {
            (listenerHost as? OnSingleImageSelectedListener)?.onSingleImageSelected(uri, pickerTag)
            dismiss()
            return
        }
        // Taps past the maximum are ignored until an image is unchecked.
        if (selectedUris.contains(uri)) {
            selectedUris.remove(uri)
        } else if (selectedUris.size < requireArguments().getInt(ARG_MAX_MULTI_SELECT_COUNT)) {
            selectedUris.add(uri)
        }
        // Rebinding makes onBindViewHolder redraw the check box from selectedUris.
        adapter.notifyItemChanged(position)
        doneButton.isEnabled = selectedUris.isNotEmpty()
    }

    /**
     * Inner so it can read the sheet's selection, mode and host while binding.
     */
    private inner class ImageAdapter(private val uris: List<Uri>) : RecyclerView.Adapter<ImageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bs_image_picker_item, parent, false))

        override fun getItemCount() = uris.size

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val uri = uris[position]
            (listenerHost as? ImageLoaderDelegate)?.loadImage(uri, holder.image)
            holder.check.visibility = if (multiSelect) View.VISIBLE else View.GONE
            // The check state is derived from selectedUris on every bind, so a recycled holder
            // never keeps an earlier tile's state.
            holder.check.isChecked = selectedUris.contains(uri)
            // The position is read when tapped, not captured at bind time, because the holder may
            // since show another position.
            holder.root.setOnClickListener { onImageClicked(uri, holder.adapterPosition, this) }
        }
    }

    private class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view.findViewById(R.id.picker_item_root)
        val image: ImageView = view.findViewById(R.id.picker_item_image)
        val check: CheckBox = view.findViewById(R.id.picker_item_check)
    }

    class Builder(private val providerAuthority: String) {
        private var multiSelect = false
        /**
         * Int.MAX_VALUE leaves the selection uncapped unless a count is set.
         */
        private var maximumMultiSelectCount = Int.MAX_VALUE
        private var multiSelectDoneTextColor = 0
        private var tag = ""

        /**
         * Turns multi-select on; nothing turns it back off.
         */
        fun isMultiSelect() = apply { multiSelect = true }

        fun setMaximumMultiSelectCount(count: Int) = apply { maximumMultiSelectCount = count }

        /** Takes a color resource id. */
        fun setMultiSelectDoneTextColor(colorRes: Int) = apply { multiSelectDoneTextColor = colorRes }

        fun setTag(tag: String) = apply { this.tag = tag }

        fun build(): BSImagePicker {
            // Built outside the fragment's scope, where tag and multiSelect would name its own members.
            val args = Bundle().apply {
                putString(ARG_PROVIDER_AUTHORITY, providerAuthority)
                putBoolean(ARG_MULTI_SELECT, multiSelect)
                putInt(ARG_MAX_MULTI_SELECT_COUNT, maximumMultiSelectCount)
                putInt(ARG_MULTI_SELECT_DONE_TEXT_COLOR, multiSelectDoneTextColor)
                putString(ARG_TAG, tag)
            }
            // Arguments set on a fresh instance are restored when Android recreates the fragment,
            // unlike constructor parameters.
            return BSImagePicker().apply { arguments = args }
        }
    }
}
