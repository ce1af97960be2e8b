/*
 * Models a driving license with holder, licence and issue data, and serves search text, labels, a
 * display date and a completeness check from those fields. The constructor takes documentName and
 * dateTimeCreatedUtc before the type names, unlike the other document classes here, and reorders
 * them for LoadedDocument. getEmptyFields reports, by property name, which required fields still
 * lack a usable value.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.shortenFullName
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

// водительское удостоверение
class DrivingLicenseDocument(
        id: String,
        shortId: String,
        documentsPackId: String?,
        documentName: String,
        dateTimeCreatedUtc: Long,
        documentTypeSystemName: String,
        documentTypeDisplayName: String,
        isWasRead: Boolean,
        filledAutomatically: Boolean,
        var category: String?,
        var fullName: String?,
        var number: String?,
        var region: String?,
        var auto: String?,
        var issuingAuthority: String?,
        var dateOfBirth: Long?,
        var dateOfIssue: Long?,
        var expirationDate: Long?,
        var placeOfResidence: String?,
        var placeOfBirth: String?
) : LoadedDocument(id,
        shortId,
        documentsPackId,
        documentTypeSystemName,
        documentTypeDisplayName,
        dateTimeCreatedUtc,
        documentName,
        isWasRead,
        filledAutomatically), IFilledDocumentInfo {

    override fun createSearchImage(): String {
        var result = super.createSearchImage()

        val builder = StringBuilder(result)
        // Eight text fields go on separate lines; the three dates are not searchable, and null
        // values show up as the word null.
        builder.append(category)
        builder.appendln()
        builder.append(fullName)
        builder.appendln()
        builder.append(number)
        builder.appendln()
        builder.append(region)
        builder.appendln()
        builder.append(auto)
        builder.appendln()
        builder.append(issuingAuthority)
        builder.appendln()
        builder.append(placeOfResidence)
        builder.appendln()
        builder.append(placeOfBirth)
        builder.appendln()

        result = builder.toString()

        return result
    }

    override fun formatLongLabel(): String {
        var label = DocumentTypes.documentTypeToShortName(documentTypeSystemName)
        if (!fullName.isNullOrEmpty()) {
            // fullName is mutable and cannot be smart cast, so !! rereads it; a null or empty
            // fullName gives only the type's short name.
            label = "$label ${fullName!!.shortenFullName()}"
        }
        return label
    }

    override fun formatDate(): String {
        // The issue date, not the creation time, is shown; without one the result is an empty
        // string.
        val createdDate = dateOfIssue ?: return ""
        return createdDate.toStringDate()
    }

    override fun getEmptyFields(): List<String> {
        val results = mutableListOf<String>()
        // Names are added in a fixed order; text counts as empty when null, empty or whitespace
        // only, and region and auto are never checked.
        if (fullName.isNullOrBlank()) results.add("fullName")
        if (category.isNullOrBlank()) results.add("category")
        if (number.isNullOrBlank()) results.add("number")
        if (placeOfBirth.isNullOrBlank()) results.add("placeOfBirth")
        // A date counts as empty when null or below 1: a dateOfBirth of 0 or -5 is reported, while
        // 1 is not.
        if (dateOfBirth != null && dateOfBirth!! < 1) results.add("dateOfBirth") else if (dateOfBirth == null) results.add("dateOfBirth")
        if (dateOfIssue != null && dateOfIssue!! < 1) results.add("dateOfIssue") else if (dateOfIssue == null) results.add("dateOfIssue")
        if (expirationDate != null && expirationDate!! < 1) results.add("expirationDate") else if (expirationDate == null) results.add("expirationDate")
        if (issuingAuthority.isNullOrBlank() ) results.add("issuingAuthority")
        if (placeOfResidence.isNullOrBlank() ) results.add("placeOfResidence")
        return results
    }
}
