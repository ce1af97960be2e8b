/*
 * Shows an OSAGO document as label-value rows: newInstance stores the document in the fragment
 * arguments through fillArgs, and initAdapterItems turns it into DocInfoItem rows, or returns the
 * parent's empty list for other document types.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.OsagoDocument
import com.jalsatix.doki.entities.others.DocInfoItem
import com.jalsatix.doki.helpers.toStringDate

class OsagoInfoFragment: UnknownDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = OsagoInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        // The branch is picked by the type of the fragment's own document property, while the row
        // values come from the parameter cast below.
        return if (this.document is OsagoDocument) {
            with (document as OsagoDocument) {
                listOf(
                    DocInfoItem(getString(R.string.naming), documentDisplayName()),
                    DocInfoItem(getString(R.string.date_from), dateFrom?.toStringDate()),
                    DocInfoItem(getString(R.string.date_to), dateTo?.toStringDate()),
                    DocInfoItem(getString(R.string.policy_holder), holderName),
                    DocInfoItem(getString(R.string.vehicle_owner), ownerName),
                )
            }
        } else super.initAdapterItems(document)
    }
}
