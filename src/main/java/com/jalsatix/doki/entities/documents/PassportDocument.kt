/*
 * Holds a passport's recognised fields on top of the shared loaded-document data. It gives the
 * base class passport-specific search text, a short label, a display date and the names of
 * unfilled fields. All four results read the mutable nullable properties at call time, so they
 * reflect edits made after construction.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.shortenFullName
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

class PassportDocument(
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    documentName: String,
    dateTimeCreatedUtc: Long,
    isWasRead:Boolean,
    filledAutomatically: Boolean,

    var series: String?,
    var number: String?,
    var address: String?,
    var gender: String?,
    var isMale: Boolean?,
    var fullName: String?,
    var dateOfBirth: Long?,
    var dateOfIssue: Long?,
    var issuingAuthority: String?,
    var placeOfBirth: String?
    ) : LoadedDocument(id, shortId, documentsPackId, documentTypeSystemName, documentTypeDisplayName, dateTimeCreatedUtc, documentName, isWasRead, filledAutomatically), IFilledDocumentInfo{

    /**
     * Appends the text fields to the base search text, one per line in a fixed order; the dates,
     * gender and isMale are not part of the search text.
     */
    override fun createSearchImage(): String {
        val str=super.createSearchImage()
        return StringBuilder(str)
            .appendln(series)
            .appendln(number)
            .appendln(address)
            .appendln(fullName)
            .appendln(issuingAuthority)
            .appendln(placeOfBirth)
            .toString()
    }

    override fun formatLongLabel(): String {
        var title:String=DocumentTypes.documentTypeToShortName(this.documentTypeSystemName)

        // Copied into a local because a mutable property cannot be smart-cast after the null check
        // below.
        val fullName=this.fullName

        if(!fullName.isNullOrEmpty())
            title+=" "+fullName.shortenFullName()

        return title
    }

    override fun formatDate(): String {
        val date=this.dateOfBirth ?: return ""

        return  date.toStringDate()
    }

    /**
     * Returns the names of unset required properties in the order they are checked; a timestamp
     * below 1 counts as unset, and gender and placeOfBirth are never reported.
     */
    override fun getEmptyFields(): List<String> {
        val emptyFields= mutableListOf<String>()

        if(fullName.isNullOrBlank())
            emptyFields.add("fullName")

        if(isMale==null)
            emptyFields.add("isMale")

        if(series.isNullOrBlank())
            emptyFields.add("series")

        if(number.isNullOrBlank())
            emptyFields.add("number")

        if(address.isNullOrBlank())
            emptyFields.add("address")

        if(dateOfBirth==null|| dateOfBirth!! <1)
            emptyFields.add("dateOfBirth")

        if(dateOfIssue==null|| dateOfIssue!! <1)
            emptyFields.add("dateOfIssue")

        if(issuingAuthority.isNullOrBlank())
            emptyFields.add("issuingAuthority")

        return emptyFields
    }
}
