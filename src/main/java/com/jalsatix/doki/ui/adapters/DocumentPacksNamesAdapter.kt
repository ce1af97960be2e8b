/*
 * Shows one row per DocumentPack from a list fixed at construction, inflating the names item
 * layout and passing each pack to its holder's bind. The adapter has no refresh method, so a
 * changed set of packs needs a new adapter.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack

class DocumentPacksNamesAdapter(
    private val context: Context,
    private val documentPacks: List<DocumentPack>
) : RecyclerView.Adapter<DocumentPackNameViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentPackNameViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.documents_pack_names_recyclerview_item, parent, false)
        return DocumentPackNameViewHolder(v)
    }

    override fun getItemCount(): Int {
        return documentPacks.size
    }

    override fun onBindViewHolder(holder: DocumentPackNameViewHolder, position: Int) {
        if (position < documentPacks.size) {
            val item: DocumentPack = documentPacks[position]
            holder.bind(item)
        }
    }
}
