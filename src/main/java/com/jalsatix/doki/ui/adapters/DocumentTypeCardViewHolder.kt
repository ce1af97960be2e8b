/*
 * Holds the views of one document-type row, looked up by id once when the holder is created, and
 * stores the type last bound to it. bind records that type and sets a row click that reports it to
 * the given listener. The unread-count view is typed nullable, so callers reach it through safe
 * calls.
 */
package com.jalsatix.doki.ui.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType

class DocumentTypeCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var documentType: DocumentType? = null
    var document_type_preview_image: ImageView = itemView.findViewById(R.id.document_type_preview_image)
    var document_type_name_textview: TextView = itemView.findViewById(R.id.document_type_name_textview)
    var document_type_unread_count: TextView? = itemView.findViewById(R.id.document_type_unread_count_textview)
    var document_type_count: TextView = itemView.findViewById(R.id.document_type_count_textview)

    fun bind(documentType: DocumentType, clickListener: DocumentType.OnItemClickListener) {
        this.documentType = documentType
        itemView.setOnClickListener { clickListener.onItemClick(documentType) }
    }
}
