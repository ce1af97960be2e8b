/*
 * Shows a list of document tree items as checkable cards and keeps track of which documents are
 * chosen. Binding looks up each row's checked state in selectedDocuments by id. It fills the texts
 * when the document implements IDocumentUiInfo and loads a locally stored preview, or a
 * placeholder, with Glide. The adapter passes itself as each card's click listener, so a tap
 * toggles the selection here and a long press asks adapterInteractor to open the document.
 */
package com.jalsatix.doki.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.interfaces.IDocumentUiInfo
import com.jalsatix.doki.sync.LocalStorageData

class SelectDocumentsCardRecyclerViewAdapter(private val mContext: Context,
                                             private var documents: List<TreeItem<LoadedDocument>>
) :
    RecyclerView.Adapter<SelectDocumentCardViewHolder>(),
    OnDocumentClickListener {

    var adapterInteractor: SelectAdapterInteractor? = null

    /**
     * onItemClick adds a document only when no entry has its id, and removes every entry with that
     * id.
     */
    var selectedDocuments = mutableListOf<LoadedDocument>()


    var glide: RequestManager = Glide.with(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectDocumentCardViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_documents_recyclerview_item, parent, false)
        return SelectDocumentCardViewHolder(view)
    }

    override fun onBindViewHolder(holder: SelectDocumentCardViewHolder, position: Int) {
        // A position beyond the current list leaves the holder as it was last bound.
        if (position < documents.size) {
            val item = documents[position]
            // Each item must carry a document; a null one throws here.
            val document = item.document!!
            // The checked state is matched by id, not by object identity, so a document rebuilt
            // with the same id stays checked after updateData.
            val isChecked = selectedDocuments.any { it.id.equals(document.id) }

            holder.bind(document, isChecked, this)

            if (document is IDocumentUiInfo) {
                holder.document_type_textview.setText(document.formatDate())
                holder.document_description_textview.setText(document.documentDisplayName())
            } else {
                holder.document_type_textview.setText("")
                holder.document_description_textview.setText("")
            }

            val file = LocalStorageData.foundDocumentImageSafe(holder.itemView.context, document.id)
            if (file != null) {

                Glide.with(holder.itemView.context).load(file).fitCenter().into(holder.document_preview_image)
            } else {
                this@SelectDocumentsCardRecyclerViewAdapter.logd("fail with ${document.id} ${document.documentName}")
                Glide.with(holder.itemView.context).load(R.drawable.ic_no_image).fitCenter()
                    .into(holder.document_preview_image)
            }
        }
    }

    fun updateData(documents: List<TreeItem<LoadedDocument>>) {
        this.documents = documents
        // Replaces the list and redraws every row; selectedDocuments is kept, so a selection
        // survives as long as the ids still match.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return documents.size
    }

    override fun onItemClick(document: LoadedDocument?) {
        if (document != null) {
            // toggle the document in the selection
            val isContained = selectedDocuments.any { it.id.equals(document.id) }

            // Removal builds a new list without the tapped id; for example, tapping A, then B,
            // then A again leaves only B selected.
            if (isContained) {
                val list = mutableListOf<LoadedDocument>()
                selectedDocuments.forEach {
                    if (!it.id.equals(document.id)) list.add(it)
                }
                selectedDocuments = list
            } else {
                selectedDocuments.add(document)
            }

        }
    }

    override fun onItemLongClick(document: LoadedDocument?) {
        if (document != null) {
            // A long press only forwards the document and leaves the selection unchanged.
            adapterInteractor?.shouldOpenDocument(document)
        }
    }


    interface SelectAdapterInteractor {
        fun shouldOpenDocument(document: LoadedDocument)
    }

}
