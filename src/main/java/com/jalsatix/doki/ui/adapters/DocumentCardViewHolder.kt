/*
 * Holds the views of one document card in a RecyclerView list and remembers which LoadedDocument
 * the card currently shows, so that a tap on the whole card reports that document to the given
 * listener.
 */
package com.jalsatix.doki.ui.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument

class DocumentCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * This stays null until bind is first called, and each bind replaces it when the holder is
     * recycled.
     */
    var document: LoadedDocument? = null

    var document_preview_image: ImageView = itemView.findViewById(R.id.document_preview_image)
    var document_type_indicator_image: ImageView = itemView.findViewById(R.id.document_type_indicator_image)
    var document_type_textview: TextView = itemView.findViewById(R.id.document_type_textview)
    var document_description_textview: TextView = itemView.findViewById(R.id.document_description_textview)
    var document_date_textview: TextView = itemView.findViewById(R.id.document_date_textview)
    var document_recognition_status_indicator_image: ImageView = itemView.findViewById(R.id.document_recognition_status_indicator_image)

    fun bind(
        document: LoadedDocument,
        clickListener: LoadedDocument.OnDocumentClickListener
    ) {
        this.document = document
        // The new listener replaces the previous one, so a recycled card never reports the
        // document it showed before.
        itemView.setOnClickListener {
            clickListener.onItemClick(document)
        }
    }
}
