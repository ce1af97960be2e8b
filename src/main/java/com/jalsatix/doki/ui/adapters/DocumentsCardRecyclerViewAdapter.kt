/*
 * Feeds a RecyclerView with document cards built from a mutable list of TreeItem wrappers around
 * LoadedDocument. Callers either swap the whole list or hand over a fresh document list to merge,
 * and each path sends RecyclerView change notifications. Binding tints type indicators by the
 * document's type system name and picks a recognition status icon by comparing its fields version
 * with the stored sync version. It also loads a local preview image, or a placeholder, through
 * Glide.
 */
package com.jalsatix.doki.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.interfaces.IDocumentUiInfo
import com.jalsatix.doki.sync.LocalStorageData

class DocumentsCardRecyclerViewAdapter(
    var documents: MutableList<TreeItem<LoadedDocument>>,
    private var localStorageData: LocalStorageData,
    private val clickListener: LoadedDocument.OnDocumentClickListener,
) : RecyclerView.Adapter<DocumentCardViewHolder?>() {

    /**
     * Replaces the list reference outright and rebinds every row, without computing a per-item
     * difference.
     */
    fun refreshData(newDocuments: MutableList<TreeItem<LoadedDocument>>) {
        documents = newDocuments
        notifyDataSetChanged()
    }

    // Merges the fresh documents into the current list: updates newer versions, drops missing ones, appends new ones
    fun refreshData(newDocuments: List<LoadedDocument>, localStorageData: LocalStorageData) {
        // Stored before any notification, so rows rebound by the changes below compare against the
        // new sync version.
        this.localStorageData = localStorageData
        // New ids are collected against the list as it was before edits or removals, and every
        // TreeItem must hold a non-null document or the !! throws.
        val newDocumentsFiles = mutableListOf<LoadedDocument>()
        newDocuments.forEach { nd ->
            if (!documents.any { it.document!!.id == nd.id }) {
                newDocumentsFiles.add(nd)
            }
        }
        val filesToDelete = mutableListOf<TreeItem<LoadedDocument>>()
        documents.forEach { od ->
            if (!newDocuments.any { it.id == od.document!!.id }) {
                filesToDelete.add(od)
            }
        }
        // An entry counts as edited only when either version is strictly higher, so equal versions
        // leave the row alone; if newDocuments holds the id twice, singleOrNull returns null and
        // the row is skipped.
        val editedFiles = mutableListOf<TreeItem<LoadedDocument>>()
        documents.forEach { od ->
            val editedFile = newDocuments.singleOrNull { nd -> nd.id == od.document!!.id }
            if (editedFile != null
                && (editedFile.fieldsDataVersion > od.document!!.fieldsDataVersion || editedFile.imageDataVersion > od.document!!.imageDataVersion)
            ) {
                editedFiles.add(od)
            }
        }
        // Edits run first and update the existing TreeItem in place, so its name follows the new
        // document name.
        for (f in editedFiles) {
            val i = documents.indexOf(f)
            documents[i].document = newDocuments.single { it.id == f.document!!.id }
            documents[i].name = documents[i].document!!.documentName
            notifyItemChanged(i)
        }
        // indexOf is rerun on each pass because earlier removals shift positions, and the range
        // change rebinds the rows that moved up, e.g. removing index 2 from five rows notifies
        // positions 2 and 3.
        for (f in filesToDelete) {
            val i = documents.indexOf(f)
            documents.removeAt(i)
            notifyItemRemoved(i)
            notifyItemRangeChanged(i, documents.size - i)
        }
        // New documents are wrapped with their name and a null third argument and appended after
        // all removals.
        for (f in newDocumentsFiles) {
            val item = TreeItem(f, f.documentName, null)
            documents.add(item)
            notifyItemInserted(documents.indexOf(item))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DocumentCardViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_documents_recyclerview_item, parent, false)
        return DocumentCardViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: DocumentCardViewHolder,
        position: Int
    ) {
        if (position < documents.size) {
            val f = documents[position].document!!
            holder.bind(f, clickListener)
            holder.document_type_indicator_image.setColorFilter(
                DocumentTypes.getColor(f.documentTypeSystemName),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
            // Both text fields are set in every branch, so a recycled holder keeps no text from an
            // earlier document.
            if (f is IDocumentUiInfo) {
                holder.document_date_textview.text = f.formatDate()
                holder.document_description_textview.text = f.documentDisplayName()
            } else {
                holder.document_date_textview.text = ""
                holder.document_description_textview.text = ""
            }
            holder.document_type_textview.let {
                it.text = f.documentTypeDisplayName

                val circle = it.context.resources.getDrawable(R.drawable.ic_circle_8dp, null)
                circle.setColorFilter(
                    DocumentTypes.getColor(f.documentTypeSystemName),
                    android.graphics.PorterDuff.Mode.SRC_ATOP
                )

                // With lastSyncVersion 10, a NotProcessedDocument at fields version 12 gets the
                // not processed icon, one at version 10 or lower gets the in process icon, and any
                // other type gets the full icon.
                if (f.documentTypeSystemName == "NotProcessedDocument" && f.fieldsDataVersion > localStorageData.lastSyncVersion) {
                    it.setCompoundDrawablesWithIntrinsicBounds(
                        circle,
                        null,
                        it.context.resources.getDrawable(
                            R.drawable.ic_doki_document_recognition_status_not_processed,
                            null
                        ),
                        null
                    )
                } else if (f.documentTypeSystemName == "NotProcessedDocument" && f.fieldsDataVersion <= localStorageData.lastSyncVersion) {
                    it.setCompoundDrawablesWithIntrinsicBounds(
                        circle,
                        null,
                        it.context.resources.getDrawable(
                            R.drawable.ic_doki_document_recognition_status_in_process,
                            null
                        ),
                        null
                    )
                } else {
                    it.setCompoundDrawablesWithIntrinsicBounds(
                        circle,
                        null,
                        it.context.resources.getDrawable(
                            R.drawable.ic_doki_document_recognition_status_full,
                            null
                        ),
                        null
                    )
                }
            }
            // A null result means no local image exists for the id, so the failure is logged and a
            // placeholder drawable is loaded.
            val imgFile = LocalStorageData.foundDocumentImageSafe(
                holder.itemView.context,
                f.id
            )
            if (imgFile != null) {
                Glide.with(holder.itemView.context)
                    .load(imgFile)
                    .fitCenter()
                    .into(holder.document_preview_image)
            } else {
                logd("fail with ${f.id} ${f.documentName}")
                Glide.with(holder.itemView.context)
                    .load(R.drawable.ic_no_image)
                    .fitCenter()
                    .into(holder.document_preview_image)
            }
        }
    }

    override fun getItemCount() = documents.size
}
