/*
 * Edits an OsagoDocument's holder name, owner name and start and end dates through four text
 * fields. initUI fills the fields from the fragment's document and subscribes to their text
 * changes, so each edit is written into the document and passed straight to the host activity.
 * saveButtonClicked reads the fields again, trims them, and stops if a non-empty date is
 * malformed, marking that field with an error. Otherwise it stamps a new field version and hands
 * the document to saveToDb. Both methods do nothing beyond the base behaviour unless the document
 * is an OsagoDocument.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate

class OsagoFragment : SimpleEditDocumentFragment() {

    /**
     * Runs for every construction, including instances the system recreates through the
     * no-argument constructor, so the layout id is always set.
     */
    init {
        layoutId = R.layout.fragment_osago
    }

    override fun initUI(document: LoadedDocument) {
        super.initUI(document)

        // The fragment's own document is used, not the passed one
        val osagoDocument = (this.document as? OsagoDocument) ?: return

        requireView()
            .findViewById<TextInputEditText>(R.id.documentHolderNameEditText)
            .setText(osagoDocument.holderName)

        requireView()
            .findViewById<TextInputEditText>(R.id.documentOwnerNameEditText)
            .setText(osagoDocument.ownerName)

        // A missing date or one below 1 shows as an empty field; for example, dateFrom = 0 gives
        // "", not a formatted date.
        requireView()
            .findViewById<TextInputEditText>(R.id.documentDateFromEditText)
            .setText(
                if ((osagoDocument.dateFrom ?: 0) >= 1L) {
                    osagoDocument.dateFrom!!.toStringDate()
                } else {
                    ""
                }
            )

        requireView()
            .findViewById<TextInputEditText>(R.id.documentDateToEditText)
            .setText(
                if ((osagoDocument.dateTo ?: 0) >= 1L) {
                    osagoDocument.dateTo!!.toStringDate()
                } else {
                    ""
                }
            )

        // Each change updates the document in memory and sends it to docActivity.updateDocument;
        // nothing is written to the database until save.
        requireView()
            .findViewById<TextInputEditText>(R.id.documentHolderNameEditText)
            .defaultTextChanges()
            .subscribe { newText ->
                osagoDocument.holderName = newText.toString()
                docActivity.updateDocument(osagoDocument)
            }
            .disposeAtTheEnd()

        requireView()
            .findViewById<TextInputEditText>(R.id.documentOwnerNameEditText)
            .defaultTextChanges()
            .subscribe { newText ->
                osagoDocument.ownerName = newText.toString()
                docActivity.updateDocument(osagoDocument)
            }
            .disposeAtTheEnd()

        requireView()
            .findViewById<TextInputEditText>(R.id.documentDateFromEditText)
            .defaultTextChanges()
            .subscribe { newText ->
                val text = newText.toString()
                // Text that is not yet a full date is ignored, so the document keeps its last
                // valid date. Clearing the field therefore does not reset dateFrom.
                if (text.isDate()) {
                    osagoDocument.dateFrom = text.toLongDate()
                    docActivity.updateDocument(osagoDocument)
                }
            }
            .disposeAtTheEnd()

        requireView()
            .findViewById<TextInputEditText>(R.id.documentDateToEditText)
            .defaultTextChanges()
            .subscribe { newText ->
                val text = newText.toString()
                if (text.isDate()) {
                    osagoDocument.dateTo = text.toLongDate()
                    docActivity.updateDocument(osagoDocument)
                }
            }
            .disposeAtTheEnd()

    }

    override fun saveButtonClicked(view: View) {
        val osagoDocument = (document as? OsagoDocument) ?: return
        // The document name is saved first, even if date validation below aborts the save.
        saveDocumentName(documentNameEditText)
        osagoDocument.holderName = requireView()
            .findViewById<TextInputEditText>(R.id.documentHolderNameEditText)
            .text
            .toString()
            .trim()

        osagoDocument.ownerName = requireView()
            .findViewById<TextInputEditText>(R.id.documentOwnerNameEditText)
            .text
            .toString()
            .trim()

        var needReturn = false

        val dateFromText = requireView()
            .findViewById<TextInputEditText>(R.id.documentDateFromEditText)
            .text
            .toString()
            .trim()
        // An empty field is accepted; only non-empty text that fails isDate is rejected. Both
        // dates are checked before returning, so both fields can show an error at once.
        if (!dateFromText.isDate() && dateFromText.isNotEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.documentDateFromEditText).error = getString(R.string.incorrect_date)
            needReturn = true
        }

        val dateToText = requireView()
            .findViewById<TextInputEditText>(R.id.documentDateToEditText)
            .text
            .toString()
            .trim()
        if (!dateToText.isDate() && dateToText.isNotEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.documentDateToEditText).error = getString(R.string.incorrect_date)
            needReturn = true
        }

        // The trimmed names are already written into the document object here, but the document is
        // not passed to saveToDb.
        if (needReturn) return

        osagoDocument.dateFrom = dateFromText.toLongDate()
        osagoDocument.dateTo = dateToText.toLongDate()

        // The new version is one above the current maximum; for example, a maximum of 4 gives 5.
        // localStorageData must be non-null here, or the !! throws.
        osagoDocument.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1

        saveToDb(osagoDocument)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment OsagoFragment.
         */
        @JvmStatic
        fun newInstance(documentId: String): OsagoFragment {
            // The document id travels in the arguments bundle built by fillArgs, so it survives
            // the fragment being recreated.
            val fragment = OsagoFragment()
            fragment.arguments = BaseDocumentFragment.fillArgs(documentId)
            return fragment
        }
    }
}
