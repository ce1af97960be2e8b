package com.jalsatix.doki.ui.activity.documents

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.others.DocumentType
import com.jalsatix.doki.sync.LocalStorageData
import com.jalsatix.doki.ui.activity.base.AuthActivity
import com.jalsatix.doki.ui.activity.documents.all.AllDocumentsActivity
import com.jalsatix.doki.ui.activity.main.SummaryActivity
import com.jalsatix.doki.ui.adapters.DocumentTypesFolderRecyclerViewAdapter

class DocumentTypesActivity : AuthActivity(), DocumentType.OnItemClickListener, TabLayout.OnTabSelectedListener {

    private var documentPackId: String? = null
    private lateinit var tabsLayout: TabLayout

    fun initUI() {
        val view = findViewById<RecyclerView>(R.id.recycler_view)
        view.setHasFixedSize(true)
        val manager = LinearLayoutManager(getApplicationContext())
        view.setLayoutManager(manager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_types)
        initUI()

        documentPackId = getIntent().getStringExtra("documentPackId")

        tabsLayout = findViewById<TabLayout>(R.id.last_documents_tab_layout)
        // The tabs appear only when no pack is given.
        if (documentPackId.isNullOrEmpty()) {
            tabsLayout.visibility = View.VISIBLE
            tabsLayout.addTab(tabsLayout.newTab().setText("Последние"), 0, false)
            // Tab 1 is selected while it is added, before the listener is registered, so the
            // initial selection never opens AllDocumentsActivity.
            tabsLayout.addTab(tabsLayout.newTab().setText("По папкам"), 1, true)
            tabsLayout.addOnTabSelectedListener(this)
        }
        else {
            tabsLayout.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so totals and unread counts reflect storage after
        // returning from a type's documents.
        displayDocumentTypes()
    }

    override fun onItemClick(documentType: com.jalsatix.doki.entities.others.DocumentType?) {
        val intent = Intent(this, TypeDocumentsActivity::class.java)
        // A null pack id is passed through unchanged when no pack is open.
        intent.putExtra("documentPackId", documentPackId);
        intent.putExtra("documentTypeId", documentType!!.id);
        startActivity(intent)
    }

    private fun displayDocumentTypes() {
        showProgressBar()

        val localStorageData = LocalStorageData()
        val notDeletedDocuments = localStorageData.notDeletedDocuments
        val documentTypes: MutableList<DocumentType> = mutableListOf();

        // Without a pack all document types are listed, otherwise only the private ones within the pack
        if (documentPackId.isNullOrEmpty()) {
            // For each type, this computes the total, the unread count and the image of the newest
            // document by creation time. The image is null when the type has no documents.
            localStorageData.documentTypeSystemNames.forEach {
                documentTypes.add(
                    DocumentType(it,
                        notDeletedDocuments.count { doc -> doc.documentTypeSystemName == it },
                        notDeletedDocuments.count { doc -> doc.documentTypeSystemName == it && !doc.isWasRead },
                        notDeletedDocuments.filter { doc -> doc.documentTypeSystemName == it }.maxByOrNull { d -> d.dateTimeCreatedUtc }?.let { d -> LocalStorageData.foundDocumentImageSafe(getApplicationContext(), d.id) }))
            }
        }
        else {
            localStorageData.privateDocumentTypeSystemNames.forEach {
                documentTypes.add(
                    DocumentType(it,
                        notDeletedDocuments.count { doc -> doc.documentTypeSystemName == it && doc.documentPackIds.contains(documentPackId!!) },
                        notDeletedDocuments.count { doc -> doc.documentTypeSystemName == it && !doc.isWasRead && doc.documentPackIds.contains(documentPackId!!) },
                        notDeletedDocuments.filter { doc -> doc.documentTypeSystemName == it && doc.documentPackIds.contains(documentPackId!!) }.maxByOrNull { d -> d.dateTimeCreatedUtc }?.let { d -> LocalStorageData.foundDocumentImageSafe(getApplicationContext(), d.id) }))
            }
        }

        databindDocuments(documentTypes, localStorageData);
        hideProgressBar();
    }

    fun databindDocuments(documentTypes: List<DocumentType>, localStorageData: LocalStorageData)
    {
        val view = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = DocumentTypesFolderRecyclerViewAdapter(documentTypes, this)
        view.setAdapter(adapter)
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Back always opens SummaryActivity and finishes this screen, rather than returning to
        // whatever screen came before it.
        startActivity(Intent(this, SummaryActivity::class.java))
        finish()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Only the first tab navigates. The second tab is this screen, so selecting it does
        // nothing.
        if (tab!!.position == 0)
        {
            startActivity(Intent(this, AllDocumentsActivity::class.java))
        }
    }
}
