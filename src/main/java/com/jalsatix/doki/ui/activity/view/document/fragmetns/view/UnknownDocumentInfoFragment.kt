/*
 * Parent of the typed info fragments: its initAdapterItems returns no rows, so an unknown
 * document, or a typed fragment whose document does not match, shows an empty list.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.view

import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.others.DocInfoItem

open class UnknownDocumentInfoFragment: BaseDocumentInfoFragment() {
    companion object {
        @JvmStatic
        fun newInstance(document: LoadedDocument) = UnknownDocumentInfoFragment().apply {
            arguments = fillArgs(document)
        }
    }

    override fun initAdapterItems(document: LoadedDocument): List<DocInfoItem> {
        return emptyList()
    }
}
