/*
 * Shows a fixed list of DocumentType folders. Each row has the type's name, a count label built
 * from documentsCount, and an unread badge shown only when unreadDocumentsCount is positive. Rows
 * use DocumentTypeCardViewHolder, whose cached views are written directly, and clicks go to the
 * listener given at construction.
 */
package com.jalsatix.doki.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType

class DocumentTypesFolderRecyclerViewAdapter (
    documentTypes: List<DocumentType>,
    private val clickListener: DocumentType.OnItemClickListener
):
    RecyclerView.Adapter<DocumentTypeCardViewHolder>() {

    /**
     * Kept as given, with no update method, so new data needs a new adapter.
     */
    private val documentTypes = documentTypes

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentTypeCardViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.document_types_recyclerview_item, parent, false)
        return DocumentTypeCardViewHolder(v)
    }

    override fun onBindViewHolder(holder: DocumentTypeCardViewHolder, position: Int) {
        if (position < documentTypes.size) {
            val item: DocumentType = documentTypes[position];
            holder.document_type_name_textview.text = item.name
            holder.document_type_preview_image.layout(0, 0, 0, 0)
            holder.document_type_count.text = "Документов: ${item.documentsCount}";
            holder.document_type_unread_count?.text = item.unreadDocumentsCount.toString()
            // The badge text is set even when the badge is hidden. INVISIBLE keeps its space, so
            // row layout does not shift between types with and without unread items.
            if(item.unreadDocumentsCount > 0) {
                holder.document_type_unread_count?.visibility = View.VISIBLE;
            } else {
                holder.document_type_unread_count?.visibility = View.INVISIBLE;
            }
            // The click is bound only for non-empty types. An empty type drops the listener a
            // recycled holder had.
            if (item.documentsCount>0) {
                holder.bind(item, clickListener);
            } else {
                holder.itemView.setOnClickListener(null)
            }
        }
    }

    override fun getItemCount(): Int {
        return documentTypes.size
    }

    class DocumentTypeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

}
