/*
 * Binds a fixed list of DocInfoItem rows to a RecyclerView. Every row inflates the same
 * document_info_item layout and shows the item's title, its value text and a value color.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocInfoItem

class DocumentInfoRVAdapter constructor(
    var items: List<DocInfoItem>
) : RecyclerView.Adapter<DocumentInfoRVAdapter.DocumentInfoViewHolder>() {

    class DocumentInfoViewHolder(view: View) : RecyclerView.ViewHolder(view)


    override fun getItemCount(): Int = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.document_info_item, parent, false)
        return DocumentInfoViewHolder(view)
    }


    /**
     * valueColor is resolved as a color resource through ContextCompat, so it must hold a resource
     * id, not an ARGB value. The text views are looked up again on each bind because the holder
     * keeps no references to them.
     */
    override fun onBindViewHolder(holder: DocumentInfoViewHolder, position: Int) {
        with(holder.itemView) {
            findViewById<AppCompatTextView>(R.id.infoTitleTV).text = items[position].title
            findViewById<AppCompatTextView>(R.id.infoValueTV).text = items[position].valueTitle
            findViewById<AppCompatTextView>(R.id.infoValueTV).setTextColor(
                ContextCompat.getColor(context, items[position].valueColor)
            )
        }
    }
}
