/*
 * Shows any LoadedDocument as a single row with its display name; unlike the typed fragments it
 * does no type check and extends BaseDocumentInfoFragment directly.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem

open class SimpleDocumentInfoFragment : BaseDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = SimpleDocumentInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        return listOf(
            DocInfoItem(getString(R.string.naming), document.documentDisplayName())
        )
    }
}
