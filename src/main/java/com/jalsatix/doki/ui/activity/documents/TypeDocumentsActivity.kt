/*
 * Lists the not-deleted documents of one type in a two-column grid, optionally limited to one
 * document pack. It takes the pack and type from the intent extras documentPackId and
 * documentTypeId. The list is rebuilt from local storage with a new adapter on every onResume, and
 * tapping a card opens ViewDocumentActivity for that document.
 */
package com.jalsatix.doki.ui.activity.documents

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentsCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.GridItemDecoration

class TypeDocumentsActivity : AuthActivity(), LoadedDocument.OnDocumentClickListener {
    fun initUI() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(applicationContext, 2)
        recyclerView.layoutManager = layoutManager


        val baseSpaceInPX = 24
        val leftSpaceInPX = baseSpaceInPX
        val rightSpaceInPX = baseSpaceInPX
        val topSpaceInPX = 0

        val gridItemDecoration =
            GridItemDecoration(baseSpaceInPX, leftSpaceInPX, rightSpaceInPX, topSpaceInPX)
        recyclerView.addItemDecoration(gridItemDecoration)

    }

    /**
     * Rebuilding here rather than in onCreate makes the grid re-read storage each time the user
     * returns, for example from ViewDocumentActivity.
     */
    override fun onResume() {
        super.onResume()

        displayDocuments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_type_documents)

        initUI()
    }

    fun displayDocuments() {
        showProgressBar()

        val documentPackId = intent.getStringExtra("documentPackId")
        val documentTypeId = intent.getStringExtra("documentTypeId")

        val documents = localStorageData.notDeletedDocuments

        // Without a pack id, the documents of the type from all packs are shown.
        if (documentPackId == null) {
            val documentsByType =
                documents.filter{ it.documentTypeSystemName == documentTypeId}
            databindDocuments(documentsByType)
        } else {
            val documentsByType =
                documents.filter{ it.documentPackIds.contains(documentPackId) && it.documentTypeSystemName == documentTypeId}
            databindDocuments(documentsByType)
        }
        hideProgressBar()
    }

    fun databindDocuments(documents: List<LoadedDocument>) {
        val mutableDocumentsTree: MutableList<TreeItem<LoadedDocument>> =
            documents.map { TreeItem(it, it.documentName, null) }.toMutableList()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // A new adapter is built on every call and is given local storage and this activity, which
        // implements OnDocumentClickListener.
        val adapter = DocumentsCardRecyclerViewAdapter(mutableDocumentsTree, localStorageData, this)
        recyclerView.setAdapter(adapter)
    }

    override fun onItemClick(document: LoadedDocument?) {
        val intent = Intent(this, ViewDocumentActivity::class.java)

        // The document id is the only extra the viewer receives.
        intent.putExtra("documentId", document!!.id)

        startActivity(intent)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        finish()
    }
}
