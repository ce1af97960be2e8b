package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

/**
 * A simple [Fragment] subclass.
 * Use the [LoyalcardFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LoyalcardFragment : SimpleEditDocumentFragment() {


  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment LoyalcardFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      LoyalcardFragment().apply {
        // The id is stored in the arguments, where onCreate later reads it.
        arguments = fillArgs(documentId)
      }
  }
}
