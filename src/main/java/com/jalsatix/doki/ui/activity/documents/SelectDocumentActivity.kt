/*
 * Lets the user pick payment documents from a searchable two-column grid and returns them to the
 * caller. Each onResume loads the payment document types and documents from local storage into the
 * base class fields, then calls requestDocuments with the current search text. showDocuments turns
 * the documents it receives into tree items and creates or refreshes the adapter. The adapter
 * reports through SelectAdapterInteractor, which is attached in onResume and cleared in onStop,
 * and the ready button puts the selection into the result intent with gson.
 */
package com.jalsatix.doki.ui.activity.documents

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.model.TreeItem
import com.jalsatix.doki.helpers.putExtraJson
import com.jalsatix.doki.listeners.ShowBackdropClickListener
import com.jalsatix.doki.ui.activity.base.SearchBaseActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.GridItemDecoration
import com.jalsatix.doki.ui.adapters.SelectDocumentsCardRecyclerViewAdapter

class SelectDocumentActivity : SearchBaseActivity(), SelectDocumentsCardRecyclerViewAdapter.SelectAdapterInteractor {
    /**
     * Null until showDocuments first runs, and readyButtonClicked relies on it having been
     * created.
     */
    var listAdapter: SelectDocumentsCardRecyclerViewAdapter? = null

    fun initUI() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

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

        val interpolator: Interpolator = AccelerateDecelerateInterpolator()
        // One listener object is shared by the filters button and the close button.
        val clickListener: View.OnClickListener = ShowBackdropClickListener(this, recyclerView, interpolator)

        val toggleFiltersButton = findViewById<ImageButton>(R.id.filtersButton)
        val closeFiltersButton = findViewById<ImageButton>(R.id.closeFiltersButton)

        toggleFiltersButton.setOnClickListener(clickListener)
        closeFiltersButton.setOnClickListener(clickListener)

        initSearchView()
        initFilters()

        val documentTypeFilter = findViewById<LinearLayout>(R.id.documentTypeContainer)
        // The type filter is hidden because onResume fixes documentTypeIds to the payment document
        // types.
        documentTypeFilter.visibility = View.GONE

        val searchButton = findViewById<FloatingActionButton>(R.id.searchButton)

        searchButton.setOnClickListener {
            startSpeechToText(it)
        }

        val readyButton = findViewById<MaterialButton>(R.id.ReadyButton)

        readyButton.setOnClickListener { view -> readyButtonClicked(view) }
    }

    override fun onResume() {
        super.onResume()

        // Both fields are set before requestDocuments so the request uses the payment types and
        // documents. They are reloaded on every resume.
        documentTypeIds = localStorageData.paymentsDocumentTypes
        localDocuments = localStorageData.paymentDocuments

        requestDocuments(searchChars)

        // Skipped when no adapter exists yet. An adapter built later in showDocuments is given
        // this activity in its constructor.
        if (listAdapter != null) {
            listAdapter!!.adapterInteractor = this
        }
    }

    override fun onStop() {
        super.onStop()

        // Cleared in onStop rather than onPause, so the adapter can still reach the activity while
        // it is paused but visible.
        if (listAdapter != null) {
            listAdapter!!.adapterInteractor = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_document)

        initUI()
    }

    fun readyButtonClicked(view: View) {
        // Replaces the activity's own intent with an empty one that carries only the result.
        intent = Intent()

        // Passes the adapter's selected documents as an array to putExtraJson under the key
        // DOCUMENTS. An empty selection still gives an empty array.
        intent.putExtraJson(
            gson,
            "DOCUMENTS",
            listAdapter!!.selectedDocuments.toTypedArray()
        )

        // RESULT_FIRST_USER marks a confirmed selection. Leaving through back or the back button
        // finishes with the default cancelled result instead.
        setResult(RESULT_FIRST_USER, intent)

        finish()
    }

    override fun showDocuments(documents: List<LoadedDocument>) {
        val documentsTree: List<TreeItem<LoadedDocument>> =
            documents.map { TreeItem(it, it.documentName, null) }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        if (listAdapter == null) {
            listAdapter = SelectDocumentsCardRecyclerViewAdapter(this, documentsTree)
        } else {
            listAdapter?.updateData(documentsTree)
        }

        recyclerView.adapter = listAdapter
    }

    fun backButtonClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun shouldOpenDocument(document: LoadedDocument) {
        val intent = Intent(this, ViewDocumentActivity::class.java)

        intent.putExtra("documentId", document.id)

        startActivity(intent)
    }
}
