/*
 * Edits a passport document by filling the form from the loaded PassportDocument, then copying
 * every user edit back into that same object and passing it to docActivity.updateDocument. Text
 * fields are observed through defaultTextChanges subscriptions, and gender through a radio group
 * listener. Saving reads every field again and trims it, checks the two date fields, and stores
 * the document only when both dates are empty or valid. initUI reads this.document only after
 * super.initUI runs, so that call must come first.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View
import android.widget.RadioGroup
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.entities.documents.PassportDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate
import kotlinx.android.synthetic.main.fragment_passport.view.*

class PassportFragment : SimpleEditDocumentFragment() {

    init {
        // Set in init, so the layout id is already in place on every instance before any lifecycle
        // method runs.
        layoutId = R.layout.fragment_passport
    }

    override fun initUI(document: LoadedDocument) {
        super.initUI(document)

        // A safe cast: if the document is not a PassportDocument, no field is filled and no
        // listener or subscription is attached.
        val loadedDocument = this.document as? PassportDocument?
        loadedDocument?.let {
            requireView().apply {
                documentSeriesEditText.setText(it.series)
                documentNumberEditText.setText(it.number)
                documentAddressEditText.setText(it.address)
                documentFullNameEditText.setText(it.fullName)
                documentIssuingAuthorityEditText.setText(it.issuingAuthority)
                documentPlaceOfBirthEditText.setText(it.placeOfBirth)
                // Dates are stored as Long values. Null and any value below 1, such as 0, show as
                // empty text instead of being formatted.
                documentDateOfBirthEditText.setText(
                    it.dateOfBirth?.let { date ->
                        if (date >= 1L) {
                            it.dateOfBirth!!.toStringDate()
                        } else {
                            ""
                        }
                    } ?: ""
                )
                documentDateOfIssueEditText.setText(
                    it.dateOfIssue?.let { date ->
                        if (date >= 1L) {
                            it.dateOfIssue!!.toStringDate()
                        } else {
                            ""
                        }
                    } ?: ""
                )

                // When isMale is null, neither button is checked.
                if (it.isMale == false) {
                    documentGenderRadioGroup.check(R.id.female_radio_button)
                } else if (it.isMale == true) {
                    documentGenderRadioGroup.check(R.id.male_radio_button)
                }

                // The listener is attached after the initial check call, so filling the form does
                // not itself write to the document or call updateDocument.
                documentGenderRadioGroup.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                    if (checkedId == R.id.female_radio_button) {
                        it.isMale = false
                    }
                    if (checkedId == R.id.male_radio_button) {
                        it.isMale = true
                    }
                    docActivity.updateDocument(document = it)
                }

                // Each subscription mutates the shared document object `it` in place and then
                // pushes it. The returned disposable is handed to disposeAtTheEnd.
                documentSeriesEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.series = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                documentNumberEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.number = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                documentAddressEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.address = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                documentFullNameEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.fullName = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                documentIssuingAuthorityEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.issuingAuthority = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                documentPlaceOfBirthEditText.defaultTextChanges()
                    .subscribe { text ->
                        it.placeOfBirth = text.toString()
                        docActivity.updateDocument(document = it)
                    }.disposeAtTheEnd()

                // Text that is not yet a full date, such as a half-typed value, is ignored. The
                // document keeps its last valid date, and clearing the field does not reset it
                // here.
                documentDateOfBirthEditText.defaultTextChanges()
                    .subscribe { text ->
                        if (text.toString().isDate()) {
                            it.dateOfBirth = text.toString().toLongDate()
                            docActivity.updateDocument(document = it)
                        }
                    }.disposeAtTheEnd()

                documentDateOfIssueEditText.defaultTextChanges()
                    .subscribe { text ->
                        if (text.toString().isDate()) {
                            it.dateOfIssue = text.toString().toLongDate()
                            docActivity.updateDocument(document = it)
                        }
                    }.disposeAtTheEnd()

            }
        }

    }

    override fun saveButtonClicked(view: View) {
        val loadedDocument = document as? PassportDocument?
        loadedDocument?.let {
            saveDocumentName(documentNameEditText)
            // Unlike the live updates, which copy raw text, saving stores trimmed values.
            it.series = requireView().documentSeriesEditText.text.toString().trim()
            it.number = requireView().documentNumberEditText.text.toString().trim()
            it.address = requireView().documentAddressEditText.text.toString().trim()
            it.fullName = requireView().documentFullNameEditText.text.toString().trim()
            it.issuingAuthority =
                requireView().documentIssuingAuthorityEditText.text.toString().trim()
            it.placeOfBirth = requireView().documentPlaceOfBirthEditText.text.toString().trim()
            var dateOfIssueError = false
            var dateOfBirthError = false
            val dateOfBirth = requireView().documentDateOfBirthEditText.text.toString().trim()
            // An empty date is accepted; only non-empty text that fails isDate is an error. Both
            // dates are checked before returning, so both fields can show their errors at the same
            // time.
            if (!dateOfBirth.isDate() && dateOfBirth.isNotEmpty()) {
                dateOfBirthError = true
                requireView().documentDateOfBirthEditText.error =
                    getString(R.string.incorrect_date)
            }
            val dateOfIssue = requireView().documentDateOfIssueEditText.text.toString().trim()
            if (!dateOfIssue.isDate() && dateOfIssue.isNotEmpty()) {
                dateOfIssueError = true
                requireView().documentDateOfIssueEditText.error =
                    getString(R.string.incorrect_date)
            }

            // On error the method returns after the text fields were already written into the
            // document object, but before gender, dates, version and saveToDb are applied.
            if (dateOfIssueError || dateOfBirthError) {
                return
            }

            // If no button is checked, isMale keeps its previous value.
            if (requireView().documentGenderRadioGroup.checkedRadioButtonId == R.id.female_radio_button) {
                it.isMale = false
            }
            if (requireView().documentGenderRadioGroup.checkedRadioButtonId == R.id.male_radio_button) {
                it.isMale = true
            }
            it.dateOfBirth = dateOfBirth.toLongDate()
            it.dateOfIssue = dateOfIssue.toLongDate()
            // The new version is one above the current maximum, for example 4 becomes 5. The !!
            // throws if localStorageData is null.
            it.fieldsDataVersion =
                localStorageData!!.calculateMaxFieldVersion() + 1
            saveToDb(it)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(documentId: String) =
            PassportFragment().apply {
                // The document id travels in the fragment arguments built by
                // BaseDocumentFragment.fillArgs.
                arguments = BaseDocumentFragment.fillArgs(documentId)
            }
    }

}
