/*
 * Fills the hosting expense report's selectedDocuments list in two ways: adding the documents of a
 * pack chosen in a spinner, or picking documents in SelectDocumentActivity and receiving them as
 * JSON in onActivityResult. Both paths skip ids already selected, then refresh the tab icons and
 * switch to the documents tab. isComplete reports whether that shared list has any entry. The
 * spinner and its adapter are set up in onCreateView, so the button handlers rely on rootView
 * being inflated first.
 */
package com.jalsatix.doki.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner

import com.google.android.material.button.MaterialButton
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.UnknownDocument
import com.jalsatix.doki.helpers.AlertManager
import com.jalsatix.doki.helpers.getJsonExtra
import com.jalsatix.doki.interfaces.IFragmentDataCompleted
import com.jalsatix.doki.ui.activity.documents.SelectDocumentActivity
import com.jalsatix.doki.ui.adapters.DocumentPacksAdapter

class ExpenseAddDocumentsFragment : ExpenseFragment(), IFragmentDataCompleted {

    companion object{
        const val SELECT_DOCUMENTS_REQUEST_CODE = 0
        /**
         * onActivityResult accepts a pick only when both the request code and this result code
         * match.
         */
        const val SELECT_DOCUMENTS_RESULT = 1
    }

    /**
     * Set in onCreateView; selectDocumentPackClicked reads the spinner through it.
     */
    private lateinit var rootView: View

    override fun isComplete(): Boolean {
        // False when no activity is attached or selectedDocuments is empty.
        return expenseReportActivity?.selectedDocuments?.any() ?: false
    }

    override fun dataUpdated() {
        // Called after each addition to selectedDocuments.
        expenseReportActivity!!.setupTabIcons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_expense_add_documents, container, false)

        rootView.findViewById<MaterialButton>(R.id.select_pack_button).setOnClickListener{
            selectDocumentPackClicked(it)
        }

        rootView.findViewById<MaterialButton>(R.id.selectDocumentsButton).setOnClickListener{
            selectDocumentsClicked(it)
        }
        requestAndDisplayDocumentPacks(rootView)

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode  == SELECT_DOCUMENTS_REQUEST_CODE && resultCode == SELECT_DOCUMENTS_RESULT){
            // Reads the DOCUMENTS extra as an array using the activity's Gson; a missing intent or
            // extra throws here.
            val documents = data!!.getJsonExtra(
                    expenseReportActivity!!.gson,
                    "DOCUMENTS",
                    Array<UnknownDocument>::class.java
            )!!.map { document->
                if (document is LoadedDocument){
                    // Entries that are already LoadedDocument are kept as they are; others are
                    // converted with LoadedDocument.from.
                    document
                }else{
                    LoadedDocument.from(document)
                }
            }.filterNot {document->
                expenseReportActivity!!.selectedDocuments.any{
                    it.id == document.id
                }
            }
            // Only unseen ids are appended, e.g. with ids {3, 5} selected and {5, 7} picked, only
            // 7 is added.
            expenseReportActivity!!.selectedDocuments.addAll(
                    documents
            )
            dataUpdated()
            expenseReportActivity!!.changeToDoumentsTab()
        }
        // super runs for every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun selectDocumentPackClicked(view: View){
        val spinner = rootView.findViewById<Spinner>(R.id.document_packs_spinner)
        val adapter = spinner.adapter as DocumentPacksAdapter
        // An empty adapter means there is no pack to choose, so an alert is shown instead.
        if (adapter.count > 0){
            // The spinner position is used directly as an index into adapter.documentPacks.
            val documentPackId = adapter.documentPacks[spinner.selectedItemPosition].id
            // Adds non-deleted documents that belong to the pack, are not yet selected by id, and
            // whose documentTypeSystemName is in paymentsDocumentTypes; only this path filters by
            // type.
            expenseReportActivity!!.selectedDocuments.addAll(
                    expenseReportActivity!!.localStorageData.notDeletedDocuments.filter{
                        it.documentPackIds.contains(documentPackId)
                    }.filterNot {doc->
                        expenseReportActivity!!.selectedDocuments.any {
                            it.id == doc.id
                        }
                    }.filter {
                        expenseReportActivity!!.localStorageData.paymentsDocumentTypes.contains(it.documentTypeSystemName)
                    }
            )
            dataUpdated()
            expenseReportActivity!!.changeToDoumentsTab()
        }else{
            AlertManager.buildAlert(
                    context!!,
                    R.string.attention,
                    R.string.no_packet_for_report,
                    R.string.close_action,
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    }
            ).show()
        }
    }

    fun selectDocumentsClicked(view: View){
        // The result comes back through onActivityResult with SELECT_DOCUMENTS_REQUEST_CODE.
        startActivityForResult(
                Intent(context, SelectDocumentActivity::class.java),
                SELECT_DOCUMENTS_REQUEST_CODE
        )
    }

    private fun requestAndDisplayDocumentPacks(view: View){
        // Drops the personal pack by id, so it cannot be chosen here.
        val documentPacks = expenseReportActivity!!.localStorageData.notDeletedWithoutOtherDocumentPacks.filter{
            it.id != expenseReportActivity!!.localStorageData.personalDocumentPack.id
        }.toMutableList()

        val spinner = view.findViewById<Spinner>(R.id.document_packs_spinner)
        val adapter = DocumentPacksAdapter(
                context!!,
                R.layout.common_spinner_item,
                documentPacks
        )
        adapter.setDropDownViewResource(R.layout.common_spinner_item_dropped_down)
        spinner.setAdapter(adapter)
    }
}
