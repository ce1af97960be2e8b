/*
 * Shows the personal document pack as a two-column grid of cards, one per private document type,
 * each with that type's document count in the pack, its unread count and a preview image. onCreate
 * reads the pack id from local storage and builds the cards once, and databindDocuments creates or
 * refreshes the adapter. onStart and onStop attach and detach this activity as the adapter's click
 * listener, and a click opens TypeDocumentsActivity with the pack id and the chosen type's id.
 */
package com.jalsatix.doki.ui.activity.documents

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.adapters.DocumentTypesCardRecyclerViewAdapter
import com.jalsatix.doki.ui.adapters.GridItemDecoration

import java.io.File

class PersonalPackTypesActivity : AuthActivity(), DocumentType.OnItemClickListener {

    /**
     * Set in onCreate before any card exists, and read later by onItemClick to pass the pack on.
     */
    private lateinit var documentPackId : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.personal_pack_types_activity)

        initUI()

        documentPackId = localStorageData.personalDocumentPack.id
        displayDocumentTypes(documentPackId)
    }

    /**
     * Stays null until the first databindDocuments call, so onStart and onStop only touch it once
     * it is set.
     */
    private var adapter : DocumentTypesCardRecyclerViewAdapter? = null

    fun initUI() {
        val recyclerView = findViewById<RecyclerView>(R.id.typesRecyclerView)

        recyclerView.setHasFixedSize(true)
        val layoutManager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = layoutManager

        val baseSpaceInPX = 24
        val leftSpaceInPX = 8
        val rightSpaceInPX = 8
        val topSpaceInPX = 0

        val gridItemDecoration =
            GridItemDecoration(baseSpaceInPX, leftSpaceInPX, rightSpaceInPX, topSpaceInPX)
        recyclerView.addItemDecoration(gridItemDecoration)
    }

    /**
     * Builds one DocumentType per private type system name, in that list's order. Types with no
     * documents in the pack are kept, with zero counts and no photo.
     */
    private fun displayDocumentTypes(documentPackId : String) {
        showProgressBar()

        val documents = localStorageData.notDeletedDocuments

        val result : MutableList<DocumentType> = mutableListOf()
        val privateDocumentTypeSystemNames = localStorageData.privateDocumentTypeSystemNames

        for (systemName in privateDocumentTypeSystemNames) {
            // Only documents whose pack list contains this pack are counted. For example, three
            // such documents of the type with one not yet read give typeCount 3 and
            // notReadTypeCount 1.
            var typeCount = documents.count{it.documentTypeSystemName == systemName && it.documentPackIds.contains(documentPackId)}
            val notReadTypeCount = documents.count{ it.documentTypeSystemName == systemName && !it.isWasRead &&  it.documentPackIds.contains(documentPackId)}

            // Newest document of this type in the pack provides the preview image
            val lastDocument = documents.filter{it.documentTypeSystemName == systemName && it.documentPackIds.contains(documentPackId)}.maxByOrNull { it.dateTimeCreatedUtc }

            // Stays null when the pack has no document of this type, so the card gets no preview
            // file.
            var photoFile: File? = null

            if (lastDocument != null){
                photoFile = LocalStorageData.foundDocumentImageSafe(this.applicationContext, lastDocument.id)
            }

            val item = DocumentType(systemName, typeCount, notReadTypeCount, photoFile);

            result.add(item)
        }

        databindDocuments(result)

        hideProgressBar()
    }

    private fun databindDocuments(documentTypes: List<DocumentType>) {
        // Reuses the existing adapter so the listener set on it in onStart stays in place.
        if (adapter == null) {
            adapter = DocumentTypesCardRecyclerViewAdapter(documentTypes)
        } else {
            adapter!!.updateData(documentTypes)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.typesRecyclerView)
        recyclerView.adapter = adapter
    }

    override fun onItemClick(documentType: DocumentType?) {
        val intent = Intent(this, TypeDocumentsActivity::class.java)

        intent.putExtra("documentPackId", documentPackId)
        intent.putExtra("documentTypeId", documentType!!.id)

        startActivity(intent)
    }

    /**
     * Because onCreate already built the adapter, the first onStart finds it and registers this
     * activity for clicks.
     */
    override fun onStart() {
        super.onStart()

        if (adapter != null){
            adapter!!.clickListener = this
        }
    }

    override fun onStop() {
        super.onStop()

        if (adapter != null){
            adapter!!.clickListener = null
        }
    }

    fun backButtonClicked(view: View){
        super.onBackPressed()
    }
}
