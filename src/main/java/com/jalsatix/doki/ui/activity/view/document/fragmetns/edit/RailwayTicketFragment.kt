/*
 * Edit screen for a railway ticket that adds no fields or behaviour beyond
 * SimpleEditDocumentFragment, only a factory.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

class RailwayTicketFragment : SimpleEditDocumentFragment() {


    companion object {
        @JvmStatic
        fun newInstance(documentId: String) =
            RailwayTicketFragment().apply {
                arguments = BaseDocumentFragment.fillArgs(documentId)
            }
    }
}
