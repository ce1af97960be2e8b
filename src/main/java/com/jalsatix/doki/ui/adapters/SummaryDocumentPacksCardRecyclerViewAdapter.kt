/*
 * Shows document packs as summary cards and updates the list in place from a fresh snapshot.
 * refreshData matches packs by id, replaces those whose fieldsDataVersion rose, drops ids that
 * vanished and appends new ones, sending a RecyclerView notification for each change. It also
 * stores the given LocalStorageData, so cards bound afterwards count documents against the latest
 * data.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentPack
import com.jalsatix.doki.entities.others.OnDocumentPackClickListener
import com.jalsatix.doki.sync.LocalStorageData

class SummaryDocumentPacksCardRecyclerViewAdapter(
    private val mContext: Context,
    private var documentPacks: MutableList<DocumentPack>,
    private var localStorageData: LocalStorageData,
    private val clickListener: OnDocumentPackClickListener
): RecyclerView.Adapter<SummaryDocumentPackCardViewHolder>() {

    fun refreshData(newDocumentPacks: List<DocumentPack>, localStorageData: LocalStorageData, recyclerView: RecyclerView) {
        this.localStorageData = localStorageData
        
        val newItems = newDocumentPacks.filter { newDocumentPack -> !documentPacks.any{it.id == newDocumentPack.id} }
        val removedItems = documentPacks.filter { documentPack -> !newDocumentPacks.any{it.id == documentPack.id} }
        // A pack counts as updated only when exactly one new entry has its id and that entry's
        // version is strictly higher; an equal or lower version keeps the old object.
        val existingItems = documentPacks.filter { documentPack -> newDocumentPacks.singleOrNull{it.id == documentPack.id}.let { it != null && documentPack.fieldsDataVersion < it.fieldsDataVersion } }

        for (existingItem in existingItems) {
            val index = documentPacks.indexOf(existingItem)
            documentPacks[index] = newDocumentPacks.single { it.id == existingItem.id }
            notifyItemChanged(index)
        }
        // Each index is looked up again after earlier removals; for example, old [A,B,C] with new
        // [C] removes A at 0, then B at 0 again, leaving [C].
        for (removedItem in removedItems) {
            val index = documentPacks.indexOf(removedItem)
            documentPacks.removeAt(index)
            // The list removes the row's view itself: a data position is not a child index.
            notifyItemRemoved(index)
            // Rows after the gap moved up by one, so they are rebound at their new positions.
            notifyItemRangeChanged(index, documentPacks.size - index)
        }
        // New packs are always appended at the end, whatever their place in the new list.
        for (newItem in newItems) {
            documentPacks.add(newItem)
            notifyItemInserted(documentPacks.indexOf(newItem))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryDocumentPackCardViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context);
        val listItem = layoutInflater.inflate(R.layout.summary_document_packs_recyclerview_item, parent, false);
        return SummaryDocumentPackCardViewHolder(
            listItem
        );
    }

    override fun getItemCount(): Int {
        return documentPacks.size;
    }

    override fun onBindViewHolder(holder: SummaryDocumentPackCardViewHolder, position: Int) {
        if (position < documentPacks.size)
            holder.bind(documentPacks[position], clickListener, localStorageData);
    }

}
