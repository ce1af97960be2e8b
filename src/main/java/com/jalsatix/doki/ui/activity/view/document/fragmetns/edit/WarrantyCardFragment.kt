/*
 * Only a newInstance factory over the simple name-editing fragment, passing the document id
 * through fillArgs.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

class WarrantyCardFragment : SimpleEditDocumentFragment() {
    companion object {
        @JvmStatic
        fun newInstance(documentId: String) = WarrantyCardFragment().apply {
            arguments = fillArgs(documentId)
        }
    }
}
