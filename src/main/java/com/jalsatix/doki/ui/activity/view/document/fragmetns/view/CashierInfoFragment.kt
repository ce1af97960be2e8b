/*
 * Shows a cashier order as title and value rows. newInstance stores the document in the arguments.
 * When the stored document is a CashierOrderDocument, initAdapterItems lists its name, amount,
 * organization, payment subject and sender; otherwise it defers to the parent's rows.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.CashierOrderDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem

class CashierInfoFragment : UnknownDocumentInfoFragment() {

    companion object {

        @JvmStatic
        fun newInstance(document: LoadedDocument): CashierInfoFragment {
            val fragment = CashierInfoFragment()
            fragment.arguments = fillArgs(document)
            return fragment
        }
    }


    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The type is checked on the fragment's own document; the given one is cast to it
        if (this.document is CashierOrderDocument) {
            // The cast smart-casts the parameter for the field reads below.
            document as CashierOrderDocument
            // The row order here is the display order, and a null amount yields a null value, not
            // "null".
            return listOf(
                DocInfoItem(getString(R.string.naming), document.documentDisplayName()),
                DocInfoItem(getString(R.string.summ), document.amount?.toString()),
                DocInfoItem(getString(R.string.organisation), document.organization),
                DocInfoItem(getString(R.string.purpose_of_payment), document.subject),
                DocInfoItem(getString(R.string.from), document.from)
            )
        } else {
            return super.initAdapterItems(document)
        }
    }
}
