/*
 * Edits an international passport document by loading its values into text inputs and a gender
 * radio group, then writing user edits back into that same document object. initUI fills the views
 * first and only then attaches listeners, and each listener passes the changed document to
 * docActivity.updateDocument. saveButtonClicked reads every view again and trims the text fields.
 * It stops if any non-empty date fails isDate; otherwise it stores the dates, raises
 * fieldsDataVersion and calls saveToDb. Both paths act only when this.document is an
 * InternationalPassportDocument.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View
import android.widget.RadioGroup

import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.InternationalPassportDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate

class InternationalPassportFragment : SimpleEditDocumentFragment() {

    /**
     * layoutId is assigned at construction, before any lifecycle callback, so it is already set
     * whenever the base class reads it.
     */
    init {
        layoutId = R.layout.fragment_international_passport
    }

    companion object {
        @JvmStatic
        fun newInstance(documentId: String): InternationalPassportFragment {
            val fragment = InternationalPassportFragment()
            fragment.arguments = BaseDocumentFragment.fillArgs(documentId)
            return fragment
        }
    }

    /**
     * Calls super first, since the cast below reads this.document rather than the document
     * parameter.
     */
    override fun initUI(document: LoadedDocument) {
        super.initUI(document)
        // If the document is null or of another type, the let block is skipped, so no view is
        // filled and no listener is attached.
        val doc = this.document as? InternationalPassportDocument
        doc?.let {
            requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText).setText(it.fullName)
            requireView().findViewById<TextInputEditText>(R.id.documentDocumentNumberEditText)
                .setText(it.documentNumber)
            requireView().findViewById<TextInputEditText>(R.id.documentCitizenshipEditText)
                .setText(it.citizenship)
            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText)
                .setText(it.placeOfBirth)
            requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText)
                .setText(it.issuingAuthority)
            requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                .setText(if ((it.dateOfBirth != null && it.dateOfBirth!! >= 1)) it.dateOfBirth!!.toStringDate() else "")
            requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                .setText(if ((it.dateOfIssue != null && it.dateOfIssue!! >= 1)) it.dateOfIssue!!.toStringDate() else "")
            requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText).setText(
                if ((it.expirationDate != null && it.expirationDate!! >= 1)) it.expirationDate!!
                    .toStringDate() else ""
            )
            // isMale has three states. False checks female, true checks male, and null leaves the
            // group as it is.
            if (it.isMale == false) {
                requireView().findViewById<RadioGroup>(R.id.documentGenderRadioGroup)
                    .check(R.id.female_radio_button)
            } else
                if (it.isMale == true) {
                    requireView().findViewById<RadioGroup>(R.id.documentGenderRadioGroup)
                        .check(R.id.male_radio_button)
                }

            // The listener is attached after the initial check() calls, so filling in the saved
            // gender does not fire updateDocument. A checkedId that matches neither button leaves
            // isMale unchanged, but updateDocument is still called.
            requireView().findViewById<RadioGroup>(R.id.documentGenderRadioGroup)
                .setOnCheckedChangeListener { _, checkedId: Int ->
                    if (checkedId == R.id.female_radio_button) it.isMale = false
                    if (checkedId == R.id.male_radio_button) it.isMale = true
                    docActivity.updateDocument(it)
                }

            // Each emitted text is stored untrimmed into the document and sent to the activity
            // right away. The subscription is handed to disposeAtTheEnd.
            requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText).defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        it.fullName = value
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()
            requireView().findViewById<TextInputEditText>(R.id.documentDocumentNumberEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        it.documentNumber = value
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()
            requireView().findViewById<TextInputEditText>(R.id.documentCitizenshipEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        it.citizenship = value
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()
            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        it.placeOfBirth = value
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()
            requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        it.issuingAuthority = value
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        if (!value.isDate()) return@subscribe
                        it.dateOfBirth = value.toLongDate()
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        if (!value.isDate()) return@subscribe
                        it.dateOfIssue = value.toLongDate()
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText)
                .defaultTextChanges()
                .subscribe { chars ->
                    chars.toString().let { value ->
                        if (!value.isDate()) return@subscribe
                        it.expirationDate = value.toLongDate()
                        docActivity.updateDocument(it)
                    }
                }.disposeAtTheEnd()
        }
    }

    /**
     * Rebuilds the document from the views instead of trusting the live handlers. This is what
     * applies trimming and date validation before anything is persisted.
     */
    override fun saveButtonClicked(view: View) {
        (this.document as? InternationalPassportDocument)?.let { doc ->
            saveDocumentName(documentNameEditText)

            requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText).apply {
                // Text fields are trimmed here but not in the live handlers, so a trailing space
                // reaches updateDocument but not saveToDb.
                doc.fullName = text.toString().trim()
            }

            requireView().findViewById<TextInputEditText>(R.id.documentDocumentNumberEditText).apply {
                doc.documentNumber = text.toString().trim()
            }

            requireView().findViewById<TextInputEditText>(R.id.documentCitizenshipEditText).apply {
                doc.citizenship = text.toString().trim()
            }

            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText).apply {
                doc.placeOfBirth = text.toString().trim()
            }

            requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText).apply {
                doc.issuingAuthority = text.toString().trim()
            }

            // hasDateError becomes true only when a date field is non-empty and fails isDate. An
            // empty date never sets it.
            var hasDateError = false

            // The run block returns the trimmed string itself and only sets an error as a side
            // effect. Blank text counts as valid and produces no error.
            val dateOfBirth = requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText).run {
                text.toString().trim().run {
                    if (!isDate()) {
                        if (isNotEmpty()) {
                            hasDateError = true
                            requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText).error =
                                getString(R.string.incorrect_date)
                        }
                    }
                    this
                }
            }

            // All three dates are checked before the early return, so every malformed field shows
            // its error in the same pass.
            val dateOfIssue = requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText).run {
                text.toString().trim().run {
                    if (!isDate()) {
                        if (isNotEmpty()) {
                            hasDateError = true
                            requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText).error =
                                getString(R.string.incorrect_date)
                        }
                    }
                    this
                }
            }

            val expirationDate =
                requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText).run {
                    text.toString().trim().run {
                        if (!isDate()) {
                            if (isNotEmpty()) {
                                hasDateError = true
                                requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText).error =
                                    getString(R.string.incorrect_date)
                            }
                        }
                        this
                    }
                }

            // Returning here skips gender, dates, version and saveToDb. The name and text fields
            // above have already been written into doc in memory.
            if (hasDateError) return

            // If no button is checked, neither branch runs and doc.isMale keeps its previous
            // value, including null.
            requireView().findViewById<RadioGroup>(R.id.documentGenderRadioGroup).apply {
                if (this.checkedRadioButtonId == R.id.female_radio_button) {
                    doc.isMale = false
                }
            }

            requireView().findViewById<RadioGroup>(R.id.documentGenderRadioGroup).apply {
                if (this.checkedRadioButtonId == R.id.male_radio_button) {
                    doc.isMale = true
                }
            }

            // Dates are converted only after validation, so each string here is either empty or
            // has passed isDate.
            doc.dateOfBirth = dateOfBirth.toLongDate()
            doc.dateOfIssue = dateOfIssue.toLongDate()
            doc.expirationDate = expirationDate.toLongDate()
            // The new version is one more than the highest field version in localStorageData. For
            // example, a maximum of 4 gives 5. The !! throws if localStorageData is null.
            doc.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1
            // Persistence runs only after every date check has passed and every field has been
            // copied into doc.
            saveToDb(doc)
        }
    }
}
