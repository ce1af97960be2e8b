/*
 * Shows the six most recently created non-deleted documents in a two-column grid and opens a
 * tapped one in ViewDocumentActivity. onViewCreated sets up the grid layout once. The adapter is
 * then filled from the host's localStorageData in onActivityCreated, and again each time the host
 * calls setupAdapter after an upload or sync.
 */
package com.jalsatix.doki.ui.activity.documents.all

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentsCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.GridItemDecoration

class LastDocsFragment: Fragment(), LoadedDocument.OnDocumentClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_last_docs, container, false)
    }

    /**
     * This runs after onViewCreated, so the RecyclerView already exists; if the host is not an
     * AuthActivity, no adapter is set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? AuthActivity)?.let { setupAdapter(it.localStorageData) }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.lastDocsRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(context, 2)
            addItemDecoration(GridItemDecoration(24, 24, 24, 0))
        }

    }

    /**
     * Each call builds a new adapter instead of updating the old one. requireView throws
     * IllegalStateException when the fragment has no view, so this method must only run while the
     * view exists.
     */
    fun setupAdapter(localStorageData: LocalStorageData){
        requireView().findViewById<RecyclerView>(R.id.lastDocsRecyclerView).apply {
            adapter = DocumentsCardRecyclerViewAdapter(requestDocuments(localStorageData), localStorageData, this@LastDocsFragment)
        }
    }

    fun requestDocuments(localStorageData: LocalStorageData): MutableList<TreeItem<LoadedDocument>> {
        val list = localStorageData.notDeletedDocuments

        // Lists with 0 or 1 entries are already in order, so they skip the sort.
        if (list.size > 1) {
            list.sortByDescending { it.dateTimeCreatedUtc }
        }
        
        // Берем только последние 6 документов
        return list.take(6).map{ document ->
            TreeItem(document, document.documentName, null)
        }.toMutableList()
    }

    override fun onItemClick(document: LoadedDocument?) {
        // A null document does nothing; otherwise its id is passed under the "documentId" extra.
        document?.let {
            val intent = Intent(this@LastDocsFragment.getContext(), ViewDocumentActivity::class.java)
            intent.putExtra("documentId", it.id)
            startActivity(intent)
        }
    }
}
