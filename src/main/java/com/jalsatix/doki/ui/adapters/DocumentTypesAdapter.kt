/*
 * Spinner-style ArrayAdapter whose names live in its own documentTypes list rather than the base
 * class's storage, so count, item and id all come from that list. The closed view and the dropdown
 * rows both reuse the base text view and overwrite its text.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class DocumentTypesAdapter(
    context: Context,
    textViewResourceId: Int,
    val documentTypes: List<String>
) : ArrayAdapter<String>(context, textViewResourceId) {

    override fun getCount(): Int {
        return documentTypes.size
    }

    override fun getItem(position: Int): String? {
        return documentTypes[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        view.text = documentTypes[position]
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Calls super.getView rather than super.getDropDownView, so dropdown rows use the same
        // layout as the closed view.
        val view = super.getView(position, convertView, parent) as TextView
        view.text = documentTypes[position]

        // Remove dropdown icons
        view.setCompoundDrawables(null, null, null, null)
        return view
    }
}
