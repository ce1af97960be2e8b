/*
 * Models an international passport as a LoadedDocument carrying nine nullable, mutable passport
 * fields. createSearchImage extends the parent's search text with five of them. formatLongLabel
 * and formatDate build display strings, and getEmptyFields lists the fields that are still unset.
 * Each method reads the current field values on every call.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.shortenFullName
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

/**
 * Takes documentName before dateTimeCreatedUtc, while the super call passes them to LoadedDocument
 * in its own order, with the time first.
 */
class InternationalPassportDocument(
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    documentName: String,
    dateTimeCreatedUtc: Long,
    isWasRead: Boolean,
    filledAutomatically: Boolean,
    var citizenship: String?,
    var dateOfBirth: Long?,
    var documentNumber: String?,
    var dateOfIssue: Long?,
    var expirationDate: Long?,
    var fullName: String?,
    var isMale: Boolean?,
    var gender: String?,
    var issuingAuthority: String?,
    var placeOfBirth: String?,
) : LoadedDocument(
    id,
    shortId,
    documentsPackId,
    documentTypeSystemName,
    documentTypeDisplayName,
    dateTimeCreatedUtc,
    documentName,
    isWasRead,
    filledAutomatically
), IFilledDocumentInfo {
    override fun createSearchImage(): String {
        return (super.createSearchImage() +
            "${this.citizenship}\n" +
            "${this.documentNumber}\n" +
            "${this.fullName}\n" +
            "${this.issuingAuthority}\n" +
            "${this.placeOfBirth}\n")
    }

    override fun formatLongLabel(): String {
        var label = DocumentTypes.documentTypeToShortName(documentTypeSystemName)

        if (!fullName.isNullOrEmpty()) {
            // The !! is needed because Kotlin cannot smart-cast a var property after a null check.
            // A name made only of spaces passes isNullOrEmpty and is appended here, even though
            // getEmptyFields counts it as missing.
            label += " ${fullName!!.shortenFullName()}"
        }

        return label
    }

    override fun formatDate(): String {
        return if (this.dateOfBirth == null) {
            ""
        } else {
            // Only null gives an empty string; a zero or negative dateOfBirth is still passed to
            // toStringDate.
            this.dateOfBirth!!.toStringDate()
        }
    }

    override fun getEmptyFields(): MutableList<String> {
        val emptyFields = mutableListOf<String>()

        if (this.fullName.isNullOrBlank()) {
            emptyFields.add("fullName")
        }
        // The "gender" entry depends only on isMale; the gender string field is never checked
        // here.
        if (this.isMale == null) {
            emptyFields.add("gender")
        }
        if (this.documentNumber.isNullOrBlank()) {
            emptyFields.add("documentNumber")
        }
        if (this.citizenship.isNullOrBlank()) {
            emptyFields.add("citizenship")
        }
        if (this.placeOfBirth.isNullOrBlank()) {
            emptyFields.add("placeOfBirth")
        }
        // A timestamp of zero or below counts as unset, so dateOfBirth = 0 lands in the list just
        // like null does.
        if (this.dateOfBirth == null || this.dateOfBirth!! < 1) {
            emptyFields.add("dateOfBirth")
        }
        if (this.dateOfIssue == null || this.dateOfIssue!! < 1) {
            emptyFields.add("dateOfIssue")
        }
        if (this.expirationDate == null || this.expirationDate!! < 1) {
            emptyFields.add("expirationDate")
        }
        if (this.issuingAuthority.isNullOrBlank()) {
            emptyFields.add("issuingAuthority")
        }

        return emptyFields
    }
}
