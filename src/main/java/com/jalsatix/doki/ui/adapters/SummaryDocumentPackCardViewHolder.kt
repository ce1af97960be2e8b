/*
 * Fills one summary card with a document pack's name and its document count, and forwards taps on
 * the card to a listener; bind stores the pack that the click handler later reads.
 */
package com.jalsatix.doki.ui.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.sync.LocalStorageData

class SummaryDocumentPackCardViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    var document_pack_name_text_view: TextView = itemView.findViewById(R.id.document_pack_name_text_view)
    var document_pack_documents_count_text_view: TextView = itemView.findViewById(R.id.document_pack_documents_count_text_view)

    var documentPack: DocumentPack? = null

    fun bind(documentPack: DocumentPack, clickListener: OnDocumentPackClickListener, localStorageData: LocalStorageData)
    {
        this.documentPack = documentPack
        val documentPackId = this.documentPack!!.id
        // Counts only not-deleted documents whose pack id list contains this pack's id, so a pack
        // with no documents shows 0.
        val necessaryDocuments = localStorageData.notDeletedDocuments.filter { document -> document.documentPackIds.contains(documentPackId) }.size
        document_pack_documents_count_text_view.text = "документов: $necessaryDocuments"
        document_pack_name_text_view.text = this.documentPack!!.name
        // The lambda reads the documentPack field at click time, so after the holder is rebound a
        // tap reports the newly bound pack.
        itemView.setOnClickListener{clickListener.onItemClick(this.documentPack)}
    }
}
