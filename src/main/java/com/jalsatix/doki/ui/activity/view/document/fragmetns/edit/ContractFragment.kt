package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * A simple [Fragment] subclass.
 * Use the [ContractFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ContractFragment : SimpleEditDocumentFragment() {

  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment ContractFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      ContractFragment().apply {
        // onCreate picks the document id up from this Bundle.
        arguments = fillArgs(documentId)
      }
  }
}
