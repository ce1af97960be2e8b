/*
 * Shows an acquiring receipt as title and value rows. newInstance packs the document into the
 * fragment's arguments. When the stored document is an AcquiringReceiptDocument, initAdapterItems
 * builds the name, organization and sum rows; any other document falls back to the parent's rows.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.AcquiringReceiptDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem

class AcquiringReceiptInfoFragment : UnknownDocumentInfoFragment() {

    companion object {

        @JvmStatic
        fun newInstance(document: LoadedDocument): AcquiringReceiptInfoFragment {
            val fragment = AcquiringReceiptInfoFragment()
            fragment.arguments = fillArgs(document)
            return fragment
        }
    }


    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The type is checked on the fragment's own document; the given one is cast to it
        if (this.document is AcquiringReceiptDocument) {
            // The cast smart-casts the parameter, so the lines below read receipt fields directly.
            document as AcquiringReceiptDocument
            // A null sumRub gives a null value rather than the text "null".
            return listOf(
                DocInfoItem(getString(R.string.naming), document.documentDisplayName()),
                DocInfoItem(getString(R.string.organisation), document.organization),
                DocInfoItem(getString(R.string.summ), document.sumRub?.toString())
            )
        } else {
            return super.initAdapterItems(document)
        }
    }
}
