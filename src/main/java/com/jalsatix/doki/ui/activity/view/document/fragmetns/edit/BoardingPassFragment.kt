package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * A simple [Fragment] subclass.
 * Use the [BoardingPassFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BoardingPassFragment : SimpleEditDocumentFragment() {


  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment BoardingPassFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      BoardingPassFragment().apply {
        // onCreate reads the document id back from these arguments.
        arguments = fillArgs(documentId)
      }
  }
}
