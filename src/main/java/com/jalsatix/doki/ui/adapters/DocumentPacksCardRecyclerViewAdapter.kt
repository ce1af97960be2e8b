/*
 * Feeds a RecyclerView with one card per DocumentPack. Each new holder gets the inflated card
 * layout, and each bind hands the holder the pack, both click listeners and the current
 * LocalStorageData. The pack list and the storage data are replaced together through refreshData,
 * which redraws every row.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentModifyClickListener
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.sync.LocalStorageData

class DocumentPacksCardRecyclerViewAdapter(
    private val mContext: Context,
    private var documentPacks: List<DocumentPack>,
    private var localStorageData: LocalStorageData,
) : RecyclerView.Adapter<DocumentPackCardViewHolder>() {

    /**
     * Read on each bind rather than at construction, so a listener set later reaches only rows
     * bound after that. A null value is passed to the holder as it is.
     */
    var clickListener: OnDocumentPackClickListener? = null
    var modifyClickListener: OnDocumentModifyClickListener? = null

    /**
     * Swaps both inputs before notifying, so every row is rebound with the new pair and never
     * mixes old packs with new storage data.
     */
    fun refreshData(newDocumentPacks: List<DocumentPack>, localStorageData: LocalStorageData) {
        this.localStorageData = localStorageData
        this.documentPacks = newDocumentPacks
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentPackCardViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.document_packs_recyclerview_item, parent, false)
        return DocumentPackCardViewHolder(v)
    }

    override fun onBindViewHolder(holder: DocumentPackCardViewHolder, position: Int) {
        // The guard skips any position past the current list instead of throwing.
        if (position < documentPacks.size) {
            val pack: DocumentPack = documentPacks[position]
            holder.bindListeners(pack, clickListener, modifyClickListener)
            holder.bindUI(pack, localStorageData)
        }
    }

    override fun getItemCount(): Int {
        return documentPacks.size
    }

}
