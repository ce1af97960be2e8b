package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * Adds no behaviour to SimpleEditDocumentFragment; the subclass exists so this document type gets
 * its own fragment class.
 */
class MedicalPolicyFragment : SimpleEditDocumentFragment() {
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MedicalPolicyFragment.
         */
        @JvmStatic
        fun newInstance(documentId: String): MedicalPolicyFragment {
            val fragment = MedicalPolicyFragment()
            // The id goes into arguments through fillArgs, so it survives when the system
            // re-creates the fragment.
            fragment.arguments = BaseDocumentFragment.fillArgs(documentId)
            return fragment
        }
    }
}
