/*
 * Backs an AdapterView with a fixed list of TreeItem entries of any payload type, showing only
 * each item's name in the documents_gridview_item layout. Item ids equal positions, and getItem
 * returns the TreeItem itself.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.model.TreeItem

class DocumentsAdapter(
    private val mContext: Context,
    documents: List<TreeItem<*>>
) : BaseAdapter() {

    val items: List<TreeItem<*>> = documents

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        // Positions come from getCount, so the index stays within items.
        val document = items[position]
        var view = view
        val inflater = viewGroup?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.documents_gridview_item, null)
        val document_number_textview = view.findViewById<TextView>(R.id.document_number_textview)
        document_number_textview.text = document.name
        return view
    }
}
