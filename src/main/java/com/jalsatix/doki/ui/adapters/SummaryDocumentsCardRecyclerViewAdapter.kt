/*
 * Shows loaded documents as summary cards and syncs the list in place with a new snapshot.
 * refreshData compares documents by id: entries whose field or image data version rose are
 * replaced, missing ids are removed and unseen ids are appended, each with its own RecyclerView
 * notification. Cards are bound with the adapter's context and click listener.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.sync.LocalStorageData

class SummaryDocumentsCardRecyclerViewAdapter(
    private val mContext: Context,
    private var documents: MutableList<LoadedDocument>,
    private var localStorageData: LocalStorageData,
    private val clickListener: LoadedDocument.OnDocumentClickListener
): RecyclerView.Adapter<SummaryDocumentCardViewHolder>() {

    fun refreshData(newDocuments: List<LoadedDocument>, localStorageData: LocalStorageData, recyclerView: RecyclerView) {
        this.localStorageData = localStorageData

        val allNewItems = newDocuments.filter { document -> !documents.any{it.id == document.id} }
        val allRemovedItems = documents.filter { document -> !newDocuments.any{it.id == document.id} }
        // Either version rising is enough; for example, fields 3→3 with image 1→2 triggers a
        // rebind, while an entry with lower versions is ignored. Duplicate ids in the new list
        // make singleOrNull return null, so no update happens.
        val allExistingItems =  documents.filter { document -> newDocuments.singleOrNull{ it.id == document.id }.let {
            it != null
                    && (document.fieldsDataVersion < it.fieldsDataVersion
                    || document.imageDataVersion < it.imageDataVersion)
        } }

        for (existingItem in allExistingItems) {
            // The stored entry is swapped for the new object, so the rebind shows the new data.
            val index = documents.indexOf(existingItem)
            documents[index] = newDocuments.single { it.id == existingItem.id }
            notifyItemChanged(index)
        }
        for (removedItem in allRemovedItems) {
            val index = documents.indexOf(removedItem)
            documents.removeAt(index)
            // The list removes the row's view itself: a data position is not a child index.
            notifyItemRemoved(index)
            // Positions after the removed row shift down by one, so their cards are rebound.
            notifyItemRangeChanged(index, documents.size - index)
        }
        // Additions go to the end of the list, so a new document is shown last even if the
        // snapshot lists it first.
        for (newItem in allNewItems) {
            documents.add(newItem)
            notifyItemInserted(documents.indexOf(newItem))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryDocumentCardViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context);
        val listItem= layoutInflater.inflate(R.layout.documents_recyclerview_item, parent, false);
        return SummaryDocumentCardViewHolder(
            listItem
        );
    }

    override fun onBindViewHolder(holder: SummaryDocumentCardViewHolder, position: Int) {
        // A position past the list's end leaves the holder as it was.
        if (position < documents.size) {
            val document = documents[position]
            holder.bind(mContext, document, clickListener);
        }
    }

    override fun getItemCount(): Int {
        return documents.size;
    }

}
