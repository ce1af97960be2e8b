/*
 * Shows a document pack's name in a list row and keeps the bound pack in a field that stays null
 * until bind runs.
 */
package com.jalsatix.doki.ui.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack

class DocumentPackNameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var documentPack: DocumentPack? = null
    var document_pack_name_textview: TextView = itemView.findViewById(R.id.document_pack_name_textview)
    fun bind(documentPack: DocumentPack) {
        this.documentPack = documentPack
        document_pack_name_textview.text = documentPack.name
    }

}
