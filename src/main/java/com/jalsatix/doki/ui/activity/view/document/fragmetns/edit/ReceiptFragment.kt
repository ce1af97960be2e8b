/*
 * Edits a receipt document. initUI fills the receipt fields from the loaded ReceiptDocument and
 * sends the sum, inn, seller name and payment address to docActivity as the user types.
 * saveButtonClicked validates the sum and date, copies every field into the document, raises its
 * field version and saves it. The date, fn, fpd and KKT serial number reach the document only on
 * save.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.os.Bundle
import android.view.View
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import kotlinx.android.synthetic.main.fragment_receipt.*

class ReceiptFragment : SimpleEditDocumentFragment() {

    companion object {
        @JvmStatic
        fun newInstance(documentId: String) = ReceiptFragment().apply {
            arguments = fillArgs(documentId)
        }
    }

    // This runs after the superclass initializer, so this layout replaces the simple document
    // layout set there.
    init {
        layoutId = R.layout.fragment_receipt
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun initUI(document: LoadedDocument) {
        // The superclass binds the name field first. The sum is then shown with a comma, so a
        // stored 12.50 appears as 12,50.
        super.initUI(document)

        (this.document as? ReceiptDocument)?.let { doc ->
            documentSumRubEditText.setText(doc.sumRub?.replace('.',','))
            documentInnEditText.setText(doc.inn)
            documentSellerNameEditText.setText(doc.sellerName)
            documentPaymentAddressEditText.setText(doc.paymentAddress)
            documentDateOfBuyEditText.setText(doc.receiptDate)
            documentFnEditText.setText(doc.fn)
            documentFpdEditText.setText(doc.fpd)
            documentKktSerialNumberEditText.setText(doc.kktSerialNumber)

            // Only a parsable sum is stored while typing
            documentSumRubEditText
                .defaultTextChanges()
                .subscribe {
                    // The comma is turned back into a dot before parsing, so typing 12,5 stores
                    // "12.5" through BigDecimal.toString. Text that doesn't parse leaves the
                    // stored sum unchanged.
                    documentSumRubEditText.text.toString()
                        .trim()
                        .replace(',','.')
                        .toBigDecimalOrNull()?.let {
                            doc.sumRub = it.toString()
                            docActivity.updateDocument(doc)
                    }
                }.disposeAtTheEnd()

            // Unlike the sum, these fields are stored untrimmed on every change, and each change
            // sends the whole document to docActivity.
            documentInnEditText
                .defaultTextChanges()
                .subscribe { str->
                    str.toString().let {
                        doc.inn = it
                        docActivity.updateDocument(doc)
                    }
                }.disposeAtTheEnd()

            documentSellerNameEditText
                .defaultTextChanges()
                .subscribe { str->
                    str.toString().let {
                        doc.sellerName = it
                        docActivity.updateDocument(doc)
                    }
                }.disposeAtTheEnd()

            documentPaymentAddressEditText
                .defaultTextChanges()
                .subscribe { str->
                    str.toString().let {
                        doc.paymentAddress = it
                        docActivity.updateDocument(doc)
                    }
                }.disposeAtTheEnd()

        }
    }

    override fun saveButtonClicked(view: View) {
        ////validation
        val decimalTxt = documentSumRubEditText.text.toString().trim().replace(',', '.')
        // An unparsable sum shows an error on the sum field and returns before anything is saved.
        decimalTxt.toBigDecimalOrNull()?.let { _ ->
        } ?: run {
            documentSumRubEditText.error = "Сумма должна быть числом!"
            return
        }

        val date = documentDateOfBuyEditText.text.toString().trim()
        // An empty date is allowed, but any other text must pass isDate or the save stops here.
        // The sum is checked first, so when both are wrong only the sum error appears.
        if (!date.isDate() && date.isNotEmpty()) {
            documentDateOfBuyEditText.error = getString(R.string.incorrect_date)
            return
        }
        (document as? ReceiptDocument)?.let { doc->
            saveDocumentName(documentNameEditText)

            doc.fn=documentFnEditText.text?.trim().toString()
            doc.fpd=documentFpdEditText.text?.trim().toString()
            doc.inn=documentInnEditText.text?.trim().toString()
            doc.sellerName=documentSellerNameEditText.text?.trim().toString()
            doc.paymentAddress=documentPaymentAddressEditText.text?.trim().toString()
            doc.kktSerialNumber=documentKktSerialNumberEditText.text?.trim().toString()
            // Stored with a dot, as the live listener stores it.
            doc.sumRub=decimalTxt
            doc.receiptDate=date
            // The new version is one above the highest stored one, so 4 gives 5. localStorageData
            // must be set by now, or the !! throws.
            doc.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1
            saveToDb(doc)
        }
    }

}
