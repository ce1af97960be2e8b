/*
 * Models a pension insurance document with its number, holder name, birth data and sex. It
 * supplies the base class with search text, a label, a birth-date string and the names of missing
 * fields. Each method reads the current property values, so its result follows later edits.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.shortenFullName
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

class PensionInsuranceDocument(
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentName: String,
    dateTimeCreatedUtc: Long,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    isWasRead:Boolean,
    filledAutomatically: Boolean,
    var number: String?,
    var fullName: String?,
    var placeOfBirth: String?,
    var dateOfBirth: Long?,
    var isMale: Boolean?,
    var gender: String?
    ) : LoadedDocument(id, shortId, documentsPackId, documentTypeSystemName, documentTypeDisplayName, dateTimeCreatedUtc, documentName, isWasRead, filledAutomatically), IFilledDocumentInfo{

    /**
     * Only number, fullName and placeOfBirth are added to the search text, each on its own line
     * after the base text.
     */
    override fun createSearchImage(): String {
        val str=super.createSearchImage()
        return StringBuilder(str)
            .appendln(number)
            .appendln(fullName)
            .appendln(placeOfBirth)
            .toString()
    }

    override fun formatLongLabel(): String {
        var title:String=DocumentTypes.documentTypeToShortName(documentTypeSystemName)

        val fullName=this.fullName

        if(!fullName.isNullOrEmpty())
            title+=" "+fullName.shortenFullName()

        return title
    }

    /**
     * With no birth date, the elvis returns an empty string early; a zero timestamp is still
     * formatted here even though getEmptyFields reports it as empty.
     */
    override fun formatDate(): String {
        val date=this.dateOfBirth ?: return ""

        return  date.toStringDate()
    }

    /**
     * The gender string is not checked; isMale alone decides whether sex is reported missing.
     */
    override fun getEmptyFields(): List<String> {
        val emptyFields= mutableListOf<String>()

        if(fullName.isNullOrBlank())
            emptyFields.add("fullName")

        if(isMale==null)
            emptyFields.add("isMale")

        if(placeOfBirth.isNullOrBlank())
            emptyFields.add("placeOfBirth")

        if(number.isNullOrBlank())
            emptyFields.add("number")

        if(dateOfBirth==null|| dateOfBirth!! <1)
            emptyFields.add("dateOfBirth")

        return emptyFields;
    }
}
