/*
 * Gives the simple name-editing fragment a factory that puts the document id into its arguments.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

class UnknownDocumentFragment : SimpleEditDocumentFragment(){
    companion object {
        @JvmStatic
        fun newInstance(documentId: String) = UnknownDocumentFragment().apply {
            arguments = fillArgs(documentId)
        }
    }
}
