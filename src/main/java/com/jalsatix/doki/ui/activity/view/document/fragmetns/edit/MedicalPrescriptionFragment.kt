package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * Identical to SimpleEditDocumentFragment apart from the factory; no layout or fields of its own
 * are set.
 */
class MedicalPrescriptionFragment : SimpleEditDocumentFragment() {
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment MedicalPrescriptionFragment.
         */
        @JvmStatic
        fun newInstance(documentId: String): MedicalPrescriptionFragment {
            val fragment = MedicalPrescriptionFragment()
            // Arguments are used rather than a constructor parameter because fragments are
            // re-created through the no-argument constructor.
            fragment.arguments = BaseDocumentFragment.fillArgs(documentId)
            return fragment
        }
    }
}
