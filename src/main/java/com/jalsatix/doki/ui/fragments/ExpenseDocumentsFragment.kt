/*
 * Shows the expense report's selected documents as a swipeable card list with their total in
 * rubles. The list itself lives in the host ExpenseReportActivity, which this fragment reads and
 * changes directly. Documents are added from the SelectDocumentActivity result, skipping ids
 * already present, and removed by swiping. After each change a fresh adapter is set, then
 * dataUpdated refreshes the host's tab icons and recomputes the total, which is also written back
 * to the activity.
 */
package com.jalsatix.doki.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.documents.UnknownDocument
import com.jalsatix.doki.helpers.getJsonExtra
import com.jalsatix.doki.interfaces.IFragmentDataCompleted
import com.jalsatix.doki.ui.activity.documents.SelectDocumentActivity
import com.jalsatix.doki.ui.activity.reports.ExpenseReportActivity
import com.jalsatix.doki.ui.activity.view.document.ViewDocumentActivity
import com.jalsatix.doki.ui.adapters.ExpenseDocumentsCardRecyclerViewAdapter

import java.math.BigDecimal

class ExpenseDocumentsFragment : ExpenseFragment(), IFragmentDataCompleted,
        LoadedDocument.OnDocumentClickListener,
        LoadedDocument.OnItemSwipedListener {

    private lateinit var rootView: View

    /**
     * Sums the sumRub strings of the selected documents, turning commas into dots before parsing.
     * Null or unparseable values are skipped, so "10,5", null, "abc" and "4" give 14.5, and an
     * empty selection gives zero. rootView must already be inflated.
     */
    private fun CalculateSumPrice() {
        val sum = expenseReportActivity!!.selectedDocuments
                .map { it as ReceiptDocument }
                .filter { it.sumRub != null }
                .map { it.sumRub!!.replace(',', '.').toBigDecimalOrNull() }
                .filterNotNull()
                .fold(BigDecimal.ZERO){acc, next -> acc + next}

        val priceTextView = rootView.findViewById<TextView>(R.id.priceTextView)
        priceTextView.text = "На сумму $sum \ua750"

        // The total is stored on the host activity as well as shown in the text view.
        expenseReportActivity!!.priceSpentRub = sum
    }

    /**
     * Complete once at least one document is selected; false when not attached to an
     * ExpenseReportActivity.
     */
    override fun isComplete(): Boolean {
        return expenseReportActivity?.selectedDocuments?.any() ?: false
    }

    /**
     * Runs after every selection change made here: first the host's tab icons, then the displayed
     * total.
     */
    override fun dataUpdated() {
        activity?.let {
            (it as ExpenseReportActivity).setupTabIcons()
        }
        CalculateSumPrice()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Sets a new adapter and recomputes the total on each resume, so the list matches the current
     * contents of selectedDocuments.
     */
    override fun onResume() {
        super.onResume()

        with(rootView.findViewById<RecyclerView>(R.id.recycler_view)) {
            adapter = ExpenseDocumentsCardRecyclerViewAdapter(expenseReportActivity!!.selectedDocuments, this@ExpenseDocumentsFragment, this@ExpenseDocumentsFragment)
        }

        CalculateSumPrice()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // rootView is assigned here before CalculateSumPrice and the later callbacks read it.
        rootView = inflater.inflate(R.layout.fragment_expense_documents, container, false)

        // Set the adapter
        with(rootView.findViewById<RecyclerView>(R.id.recycler_view)) {
            layoutManager = LinearLayoutManager(this@ExpenseDocumentsFragment.context!!)
            adapter = ExpenseDocumentsCardRecyclerViewAdapter(expenseReportActivity!!.selectedDocuments, this@ExpenseDocumentsFragment, this@ExpenseDocumentsFragment)
        }

        val addDocumentsButton = rootView.findViewById<FloatingActionButton>(R.id.fab)
        addDocumentsButton.setOnClickListener {
            this.addDocumentsClicked(it)
        }

        CalculateSumPrice()

        return rootView
    }

    /**
     * Opens the viewer for the tapped document by id; onActivityResult only reacts to the
     * select-documents request code, not this one.
     */
    override fun onItemClick(document: LoadedDocument?) {
        val myIntent = Intent(context, ViewDocumentActivity::class.java)
        myIntent.putExtra("documentId", document!!.id)
        startActivityForResult(myIntent, 123)
    }

    /**
     * Removes the document from the shared list by equality, then swaps in a fresh adapter instead
     * of notifying the old one.
     */
    override fun onItemSwiped(document: LoadedDocument?) {
        expenseReportActivity!!.selectedDocuments.remove(document)

        with(rootView.findViewById<RecyclerView>(R.id.recycler_view)) {
            adapter = ExpenseDocumentsCardRecyclerViewAdapter(expenseReportActivity!!.selectedDocuments, this@ExpenseDocumentsFragment, this@ExpenseDocumentsFragment)
        }

        dataUpdated()
    }

    fun addDocumentsClicked(view: View) {
        val intent = Intent(context, SelectDocumentActivity::class.java)
        startActivityForResult(intent, ExpenseAddDocumentsFragment.SELECT_DOCUMENTS_REQUEST_CODE)
    }

    /**
     * Acts only when the selector returns SELECT_DOCUMENTS_RESULT; every result is still passed on
     * to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ExpenseAddDocumentsFragment.SELECT_DOCUMENTS_REQUEST_CODE)
        {
            if (resultCode == ExpenseAddDocumentsFragment.SELECT_DOCUMENTS_RESULT) {
                // Reads the "DOCUMENTS" extra as a JSON array of UnknownDocument and converts each
                // entry to a LoadedDocument. Entries whose id is already selected are dropped, so
                // picking A and B while A is present adds only B.
                val selectedDocuments = data!!.getJsonExtra(expenseReportActivity!!.gson, "DOCUMENTS", Array<UnknownDocument>::class.java)!!
                    .toList()
                    .map { if (it is LoadedDocument) it else LoadedDocument.from(it) }
                    .filter { receiptDocument ->
                        expenseReportActivity!!
                            .selectedDocuments
                            .none { it.id == receiptDocument.id } }

                expenseReportActivity!!
                    .selectedDocuments
                    .addAll(selectedDocuments)

                dataUpdated()
                // After adding, the host switches to its documents tab.
                expenseReportActivity!!.changeToDoumentsTab()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
