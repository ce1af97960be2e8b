/*
 * Turns a receipt document into detail rows and, when a status is present, appends a colored
 * status row whose color is picked from the numeric status code; other document types fall back to
 * an empty list.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.ReceiptDocument
import com.jalsatix.doki.entities.others.DocInfoItem

class ReceiptInfoFragment : UnknownDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = ReceiptInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        return if (this.document is ReceiptDocument) {
            with (document as ReceiptDocument) {
                // A mutable list is needed so the optional status row can be added after the fixed
                // rows, always as the last item.
                val result = mutableListOf(
                    DocInfoItem(getString(R.string.naming), documentDisplayName()),
                    DocInfoItem(getString(R.string.summ), sumRub),
                    DocInfoItem(getString(R.string.date_of_receipt), receiptDate),
                    DocInfoItem(getString(R.string.inn), inn),
                    DocInfoItem(getString(R.string.seller), sellerName),
                    DocInfoItem(getString(R.string.address), paymentAddress),
                )
                receiptStatus?.let {
                    // Codes 1–5, 7, 8, 11 and 12 map to yellow, 6 to red, 9, 10 and 13 to green;
                    // anything else, for example 0 or 14, is grey.
                    val color = when (it) {
                        in 1..5, in 7..8, in 11..12 -> R.color.yellow_receipt
                        6 -> R.color.red_receipt
                        9, 10, 13 -> R.color.green_receipt
                        else -> R.color.grey_receipt
                    }
                    result.add(DocInfoItem(getString(R.string.status), receiptStatusDisplayName, color))
                }
                result
            }
        } else super.initAdapterItems(document)
    }
}
