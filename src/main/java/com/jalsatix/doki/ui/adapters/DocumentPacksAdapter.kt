/*
 * Shows a fixed list of document packs by name in an adapter view. The base ArrayAdapter is given
 * no items, so getCount and getItem are overridden to read documentPacks.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.jalsatix.doki.entities.others.DocumentPack

class DocumentPacksAdapter(context: Context,
                           textViewResourceId: Int,
                           val documentPacks: List<DocumentPack>
)
    : ArrayAdapter<DocumentPack>(context, textViewResourceId) {

    override fun getCount(): Int {
        return documentPacks.size
    }

    override fun getItem(position: Int): DocumentPack {
        return documentPacks[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base getView inflates textViewResourceId, which must be a TextView, and fills it
        // through the overridden getItem; the pack name then replaces that text.
        val label = super.getView(position, convertView, parent) as TextView
        label.text = documentPacks[position].name
        return label
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val label = super.getView(position, convertView, parent) as TextView
        label.text = documentPacks[position].name
        // Clears any compound drawables that a reused view may still carry.
        label.setCompoundDrawables(null, null, null, null)
        return label
    }
}
