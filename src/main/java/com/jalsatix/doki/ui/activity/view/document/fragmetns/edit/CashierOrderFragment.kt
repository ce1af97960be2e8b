package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View

import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.CashierOrderDocument
import com.jalsatix.doki.entities.documents.LoadedDocument

/**
 * A simple [Fragment] subclass.
 * Use the [CashierOrderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CashierOrderFragment : SimpleEditDocumentFragment() {

  init {
    layoutId = R.layout.fragment_cashier_order
  }

  /**
   * Only a CashierOrderDocument fills these fields. Other document types leave them as inflated.
   */
  override fun initUI(document: LoadedDocument) {
    super.initUI(document)

    (this.document as? CashierOrderDocument)?.let { orderDocument ->
      requireView().findViewById<TextInputEditText>(R.id.documentAmountEditText).setText(orderDocument.amount?.toString())
      requireView().findViewById<TextInputEditText>(R.id.documentOrganizationEditText).setText(orderDocument.organization)
      requireView().findViewById<TextInputEditText>(R.id.documentSubjectEditText).setText(orderDocument.subject)
      requireView().findViewById<TextInputEditText>(R.id.documentFromEditText).setText(orderDocument.from)
    }
  }

  override fun saveButtonClicked(view:View) {
    (this.document as? CashierOrderDocument)?.let { orderDocument ->

      saveDocumentName(documentNameEditText)

      // The amount is trimmed and then parsed. Empty or malformed input gives null, e.g. "1000.5"
      // gives 1000.5 and "1 000" gives null.
      orderDocument.amount = requireView().findViewById<TextInputEditText>(R.id.documentAmountEditText).text.toString().trim().toBigDecimalOrNull()
      // Text fields are stored trimmed. Empty input saves an empty string, not null.
      orderDocument.organization = requireView().findViewById<TextInputEditText>(R.id.documentOrganizationEditText).text.toString().trim()
      orderDocument.subject = requireView().findViewById<TextInputEditText>(R.id.documentSubjectEditText).text.toString().trim()
      orderDocument.from = requireView().findViewById<TextInputEditText>(R.id.documentFromEditText).text.toString().trim()

      // saveToDb runs only after every field is copied from the view, so the saved document
      // matches the screen.
      saveToDb(orderDocument)
    }
  }


  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param documentId id of the document to edit.
     * @return A new instance of fragment CashierOrderFragment.
     */
    @JvmStatic
    fun newInstance(documentId: String) =
      CashierOrderFragment().apply {
        arguments = fillArgs(documentId)
      }
  }
}
