/*
 * Adds only a factory to the simple name-editing fragment, storing the document id in its
 * arguments through fillArgs.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

class SalesReceiptFragment : SimpleEditDocumentFragment() {
    companion object {
        @JvmStatic
        fun newInstance(documentId: String) = SalesReceiptFragment().apply {
            arguments = fillArgs(documentId)
        }
    }
}
