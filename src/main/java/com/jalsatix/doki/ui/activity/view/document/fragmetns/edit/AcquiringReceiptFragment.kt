package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View

import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.AcquiringReceiptDocument
import com.jalsatix.doki.entities.documents.LoadedDocument

/**
 * A simple [Fragment] subclass.
 * Use the [AcquiringReceiptFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AcquiringReceiptFragment : SimpleEditDocumentFragment() {

  init {
    layoutId = R.layout.fragment_acquiring_receipt
  }

  /**
   * Fields are filled only when the loaded document is an AcquiringReceiptDocument. Other types
   * get just the base setup.
   */
  override fun initUI(document: LoadedDocument) {
    super.initUI(document)
    (this.document as? AcquiringReceiptDocument)?.let { document ->
      requireView().findViewById<TextInputEditText>(R.id.documentOrganizationEditText).setText(document.organization)
      requireView().findViewById<TextInputEditText>(R.id.documentSumRubEditText).setText(document.sumRub?.toString())
    }
  }

  override fun saveButtonClicked(view:View) {
    (this.document as? AcquiringReceiptDocument)?.let { receiptDocument ->
      saveDocumentName(documentNameEditText)

      receiptDocument.organization = requireView().findViewById<TextInputEditText>(R.id.documentOrganizationEditText).text.toString().trim()
      // Blank or non-numeric input saves a null sum instead of failing. For example, " 12.50 "
      // becomes 12.50 and "12,50" becomes null.
      receiptDocument.sumRub = requireView().findViewById<TextInputEditText>(R.id.documentSumRubEditText).text?.toString()?.trim()?.toBigDecimalOrNull()

      // The name and fields are written into the document first, so the stored copy includes them.
      saveToDb(receiptDocument)
    }
  }


  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment AcquiringReceiptFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      AcquiringReceiptFragment().apply {
        // The id travels in the arguments Bundle, so it is still there when the fragment is
        // recreated.
        arguments = fillArgs(documentId)
      }
  }
}
