package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * Keeps the base editing screen unchanged; only the document id is passed in through the factory.
 */
class NotProcessedDocumentFragment : SimpleEditDocumentFragment() {
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment NotProcessedDocumentFragment.
         */
        @JvmStatic
        fun newInstance(documentId: String): NotProcessedDocumentFragment {
            val fragment = NotProcessedDocumentFragment()
            // The base class reads the id back from arguments, so it must be set before the
            // fragment is attached.
            fragment.arguments = BaseDocumentFragment.fillArgs(documentId)
            return fragment
        }
    }

}
