package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * A simple [Fragment] subclass.
 * Use the [ClaimCheckFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ClaimCheckFragment : SimpleEditDocumentFragment() {

  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment ClaimCheckFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      ClaimCheckFragment().apply {
        // The id is passed through arguments because onCreate reads it from there.
        arguments = fillArgs(documentId)
      }
  }
}
