/*
 * Edits a pension insurance document. initUI fills the form from the loaded document, then binds
 * each field so every change is written into that same document object and passed to
 * docActivity.updateDocument. saveButtonClicked reads the trimmed values back, checks the date of
 * birth, raises the field data version and stores the document with saveToDb. Both methods do
 * nothing when the document is not a PensionInsuranceDocument.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View

import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.PensionInsuranceDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate
import kotlinx.android.synthetic.main.fragment_pension_insurance.view.*

class PensionInsuranceFragment : SimpleEditDocumentFragment() {

    init {
        // Chooses the form layout whose views the synthetic imports below read.
        layoutId = R.layout.fragment_pension_insurance
    }

    override fun initUI(document: LoadedDocument) {
        super.initUI(document)

        // Reads the base class document property rather than the parameter; any other document
        // type skips all filling and binding.
        val castedDoc = this.document as? PensionInsuranceDocument
        if (castedDoc != null) {
            requireView().documentFullNameEditText.setText(castedDoc.fullName)
            requireView().documentNumberEditText.setText(castedDoc.number)
            requireView().documentPlaceOfBirthEditText.setText(castedDoc.placeOfBirth)

            // Only positive timestamps are formatted; null, zero or negative values leave the
            // field empty.
            requireView().documentDateOfBirthEditText.setText(
                if (castedDoc.dateOfBirth != null && castedDoc.dateOfBirth!! >= 1) {
                    castedDoc.dateOfBirth!!.toStringDate()
                } else {
                    ""
                }
            )
            // A null isMale matches neither branch, so no gender button is checked.
            if (castedDoc.isMale == false) {
                requireView().documentGenderRadioGroup.check(R.id.female_radio_button)
            } else if (castedDoc.isMale == true) {
                requireView().documentGenderRadioGroup.check(R.id.male_radio_button)
            }
            // The listener is attached after the initial check, so filling the form does not
            // itself call updateDocument.
            requireView().documentGenderRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.female_radio_button) {
                    castedDoc.isMale = false
                }
                if (checkedId == R.id.male_radio_button) {
                    castedDoc.isMale = true
                }
                docActivity.updateDocument(castedDoc)
            }
            requireView().documentFullNameEditText.defaultTextChanges()
                .subscribe { charSequence ->
                    castedDoc.fullName = charSequence.toString()
                    docActivity.updateDocument(castedDoc)
                }.disposeAtTheEnd()
            requireView().documentNumberEditText.defaultTextChanges()
                .subscribe { charSequence ->
                    castedDoc.number = charSequence.toString()
                    docActivity.updateDocument(castedDoc)
                }.disposeAtTheEnd()
            requireView().documentPlaceOfBirthEditText.defaultTextChanges()
                .subscribe { charSequence ->
                    castedDoc.placeOfBirth = charSequence.toString()
                    docActivity.updateDocument(castedDoc)
                }.disposeAtTheEnd()
            requireView().documentDateOfBirthEditText.defaultTextChanges()
                .subscribe { charSequence ->
                    val date = charSequence.toString()
                    // Text that fails isDate, such as a partly typed date, is ignored, so the
                    // document keeps its last valid date until the text parses.
                    if (date.isDate()) {
                        castedDoc.dateOfBirth = date.toLongDate()
                        docActivity.updateDocument(castedDoc)
                    }
                }.disposeAtTheEnd()
        }
    }

    override fun saveButtonClicked(view: View) {
        val castedDoc = document as? PensionInsuranceDocument
        if (castedDoc != null) {
            saveDocumentName(documentNameEditText)
            // These fields are copied onto castedDoc before the date check, so they stay changed
            // on the object even when the save is rejected below.
            castedDoc.fullName = requireView().documentFullNameEditText.text.toString().trim()
            castedDoc.placeOfBirth =
                requireView().documentPlaceOfBirthEditText.text.toString().trim()
            castedDoc.number = requireView().documentNumberEditText.text.toString().trim()
            val date = requireView().documentDateOfBirthEditText.text.toString().trim()

            // An empty date passes this check; only non-empty text that fails isDate shows the
            // error and returns, leaving gender, date and version unchanged and nothing saved.
            if (!date.isDate() && date.isNotEmpty()) {
                requireView().documentDateOfBirthEditText.error = getString(R.string.incorrect_date)
                return
            }

            if (requireView().documentGenderRadioGroup.checkedRadioButtonId == R.id.female_radio_button) {
                castedDoc.isMale = false
            }
            if (requireView().documentGenderRadioGroup.checkedRadioButtonId == R.id.male_radio_button) {
                castedDoc.isMale = true
            }
            castedDoc.dateOfBirth =
                date.toLongDate()
            // The new version is one above the highest stored one, for example a maximum of 4
            // gives 5; the !! throws if localStorageData is null.
            castedDoc.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1

            saveToDb(castedDoc)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(documentId: String) =
            PensionInsuranceFragment().apply {
                // Passes the document id through the arguments that fillArgs builds.
                arguments = BaseDocumentFragment.fillArgs(documentId)
            }
    }
}
