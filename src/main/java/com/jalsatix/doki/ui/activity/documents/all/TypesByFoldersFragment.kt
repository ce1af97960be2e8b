/*
 * Builds one folder entry per stored document type name and shows them in a list. For each name it
 * counts the not-deleted documents of that type, counts those not yet read, and takes the newest
 * one's image as the folder preview. The list's layout manager is set in onViewCreated and the
 * adapter in onActivityCreated, which runs later, so both find the inflated view. Tapping a folder
 * opens TypeDocumentsActivity for that type.
 */
package com.jalsatix.doki.ui.activity.documents.all

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.documents.TypeDocumentsActivity
import com.jalsatix.doki.ui.adapters.DocumentTypesFolderRecyclerViewAdapter
import java.io.File

class TypesByFoldersFragment : Fragment(),
    DocumentType.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_with_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A new LocalStorageData is created each time this runs and read to build the folders.
        setupAdapter(LocalStorageData())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.setHasFixedSize(true)
        val manager = LinearLayoutManager(list.context)
        list.layoutManager = manager
    }

    fun setupAdapter(localStorageData: LocalStorageData){
        val activeDocuments = localStorageData.notDeletedDocuments
        val types = mutableListOf<DocumentType>()
        for (documentType in localStorageData.documentTypeSystemNames) {
            // Example: with four not-deleted documents of a type, one of them read, the folder
            // shows a count of 4 and 3 new; only documents whose isWasRead equals false count as
            // new.
            val typeDocumentCount = activeDocuments.filter{ it.documentTypeSystemName == documentType }.count()
            val newTypeDocumentCount = activeDocuments.filter{ it.documentTypeSystemName == documentType && it.isWasRead == false }.count()
            // Newest by dateTimeCreatedUtc; null when the type has no documents, in which case the
            // preview stays null but the type is still added with zero counts.
            val typeActualDocument = activeDocuments.filter{ it.documentTypeSystemName == documentType }.maxByOrNull{ it.dateTimeCreatedUtc }
            var previewFile : File? = null
            if(typeActualDocument != null){
                previewFile = LocalStorageData.foundDocumentImageSafe(context!!, typeActualDocument.id)
            }
            types.add(DocumentType(documentType, typeDocumentCount, newTypeDocumentCount, previewFile))
        }
        val list = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Each call replaces the adapter with one built from the current data.
        list.adapter = DocumentTypesFolderRecyclerViewAdapter(types, this)
    }

    override fun onItemClick(documentType: DocumentType?) {
        val intent = Intent(context, TypeDocumentsActivity::class.java)
        // Passes the clicked type's id as the documentTypeId extra.
        intent.putExtra("documentTypeId", documentType!!.id)
        startActivity(intent)
    }
}
