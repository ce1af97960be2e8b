/*
 * Edits a driving-licence document in a form of text fields. initUI fills each field from the
 * current document and subscribes to its text changes, so every edit is written into the same
 * document object and passed to docActivity.updateDocument straight away. saveButtonClicked reads
 * all fields again and trims them. It checks the three date fields, and only when each is empty or
 * a valid date does it store the dates, raise fieldsDataVersion and call saveToDb. Both methods
 * work on the inherited this.document and call requireView, so they need the fragment's view to
 * exist.
 */
package com.jalsatix.doki.ui.activity.view.document.fragmetns.edit

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.documents.DrivingLicenseDocument
import com.jalsatix.doki.entities.documents.LoadedDocument
import com.jalsatix.doki.helpers.defaultTextChanges
import com.jalsatix.doki.helpers.isDate
import com.jalsatix.doki.helpers.toLongDate
import com.jalsatix.doki.helpers.toStringDate

class DrivingLicenseFragment() : SimpleEditDocumentFragment() {
    init {
        // The init block runs during construction, so the inherited layoutId already holds this
        // layout before any lifecycle method can read it.
        layoutId = R.layout.fragment_driving_license
    }

    companion object {

        @JvmStatic
        fun newInstance(documentId: String): DrivingLicenseFragment {
            return DrivingLicenseFragment().also {
                it.arguments = fillArgs(documentId)
            }
        }
    }

    override fun initUI(document: LoadedDocument) {
        // The superclass runs first. The cast below reads this.document, not the parameter. If
        // that is not a DrivingLicenseDocument, the whole block is skipped and no field is filled
        // or subscribed.
        super.initUI(document)
        val drivingLicenseDocument = this.document as? DrivingLicenseDocument

        drivingLicenseDocument?.let { document ->
            requireView().findViewById<TextInputEditText>(R.id.documentCategoryEditText)
                    .setText(document.category)
            requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText)
                    .setText(document.fullName)
            requireView().findViewById<TextInputEditText>(R.id.documentNumberEditText)
                    .setText(document.number)
            requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText)
                    .setText(document.issuingAuthority)
            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfResidenceEditText)
                    .setText(document.placeOfResidence)
            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText)
                    .setText(document.placeOfBirth)

            // Null and any value below 1 are shown as empty text. For example, a stored 0 gives ""
            // rather than a formatted date.
            requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                    .setText(document.dateOfBirth?.let { if (it >= 1) it.toStringDate() else "" } ?: "")

            requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                    .setText(document.dateOfIssue?.let { if (it >= 1) it.toStringDate() else "" } ?: "")

            requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText)
                    .setText(document.expirationDate?.let { if (it >= 1) it.toStringDate() else "" } ?: "")


            // Each plain-text subscription stores the raw text, untrimmed, on every change and
            // sends the whole document to the activity. Trimming happens only in
            // saveButtonClicked.
            requireView().findViewById<TextInputEditText>(R.id.documentCategoryEditText)
                    .defaultTextChanges().subscribe {
                        document.category = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText)
                    .defaultTextChanges().subscribe {
                        document.fullName = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentNumberEditText)
                    .defaultTextChanges().subscribe {
                        document.number = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText)
                    .defaultTextChanges().subscribe {
                        document.issuingAuthority = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfResidenceEditText)
                    .defaultTextChanges().subscribe {
                        document.placeOfResidence = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText)
                    .defaultTextChanges().subscribe {
                        document.placeOfBirth = it.toString()
                        this.docActivity.updateDocument(document)
                    }.disposeAtTheEnd()

            // The date subscriptions update the document only when the text passes isDate. A
            // partly typed or invalid date leaves the previously stored value in place and sends
            // no update.
            requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                    .defaultTextChanges().subscribe {
                        val dateS = it.toString()
                        if (dateS.isDate()) {
                            document.dateOfBirth = dateS.toLongDate()
                            this.docActivity.updateDocument(document)
                        }
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                    .defaultTextChanges().subscribe {
                        val dateS = it.toString()
                        if (dateS.isDate()) {
                            document.dateOfIssue = dateS.toLongDate()
                            this.docActivity.updateDocument(document)
                        }
                    }.disposeAtTheEnd()

            requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText)
                    .defaultTextChanges().subscribe {
                        val dateS = it.toString()
                        if (dateS.isDate()) {
                            document.expirationDate = dateS.toLongDate()
                            this.docActivity.updateDocument(document)
                        }
                    }.disposeAtTheEnd()
        }
    }

    /**
     * Validation happens only here. The live subscriptions never mark a field as wrong.
     */
    override fun saveButtonClicked(view: View) {
        val drivingLicenseDocument = this.document as? DrivingLicenseDocument
        drivingLicenseDocument?.let { document ->

            saveDocumentName(documentNameEditText)

            // These six assignments happen before validation. They stay in the document even if a
            // date error stops the save below.
            document.category = requireView().findViewById<TextInputEditText>(R.id.documentCategoryEditText)
                    .text.toString().trim()
            document.fullName = requireView().findViewById<TextInputEditText>(R.id.documentFullNameEditText)
                    .text.toString().trim()
            document.number = requireView().findViewById<TextInputEditText>(R.id.documentNumberEditText)
                    .text.toString().trim()
            document.issuingAuthority = requireView().findViewById<TextInputEditText>(R.id.documentIssuingAuthorityEditText)
                    .text.toString().trim()
            document.placeOfResidence = requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfResidenceEditText)
                    .text.toString().trim()
            document.placeOfBirth = requireView().findViewById<TextInputEditText>(R.id.documentPlaceOfBirthEditText)
                    .text.toString().trim()

            // The flag collects errors instead of returning at the first one. All three date
            // fields are checked, and every invalid one shows its own error message.
            var error = false
            val dateOfBirth = requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                    .text.toString().trim()
            // Empty text is allowed. For example, "" has isNotEmpty false and sets no error.
            // Non-empty text that fails isDate marks the field and sets the flag.
            if (!dateOfBirth.isDate() && dateOfBirth.isNotEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.documentDateOfBirthEditText)
                        .error = this.getString(R.string.incorrect_date)
                error = true
            }

            val dateOfIssue = requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                    .text.toString().trim()
            if (!dateOfIssue.isDate() && dateOfIssue.isNotEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.documentDateOfIssueEditText)
                        .error = this.getString(R.string.incorrect_date)
                error = true
            }

            val expirationDate = requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText)
                    .text.toString().trim()
            if (!expirationDate.isDate() && expirationDate.isNotEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.documentExpirationDateEditText)
                        .error = this.getString(R.string.incorrect_date)
                error = true
            }

            // Returning here skips the date assignments, the version bump and saveToDb. The
            // trimmed text fields already set above remain in the document.
            if (error)
                return

            // This is reached only when each date string is empty or passes isDate. An empty
            // string still goes to toLongDate.
            document.dateOfBirth = dateOfBirth.toLongDate()
            document.dateOfIssue = dateOfIssue.toLongDate()
            document.expirationDate = expirationDate.toLongDate()

            // The new version is one above the highest field version in localStorageData. For
            // example, a maximum of 4 gives 5. The !! throws if localStorageData is null, and in
            // that case saveToDb is never reached.
            document.fieldsDataVersion = localStorageData!!.calculateMaxFieldVersion() + 1

            // This runs only after every date check has passed and the version has been raised.
            saveToDb(document)
        }
    }

}
