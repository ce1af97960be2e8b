/*
 * Extends LoadedDocument with two coverage dates and two names, and fills the IFilledDocumentInfo
 * hooks from them. The search text adds both names. The long label and the date string use
 * holderName and dateTo, and getEmptyFields reports unset values.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.toStringDate
import com.jalsatix.doki.interfaces.IFilledDocumentInfo

/**
 * Unlike the other document classes, this one takes documentName and dateTimeCreatedUtc before the
 * two type names, so positional callers must follow this order.
 */
class OsagoDocument (
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentName: String,
    dateTimeCreatedUtc: Long,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    isWasRead: Boolean,
    filledAutomatically: Boolean,
    var dateFrom: Long?,
    var dateTo: Long?,
    var holderName: String?,
    var ownerName: String?,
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
            "${this.holderName}\n" +
            "${this.ownerName}\n")
    }

    override fun formatLongLabel(): String {
        var label = DocumentTypes.documentTypeToShortName(this.documentTypeSystemName)

        if (!this.holderName.isNullOrEmpty()) {
            label += " ${this.holderName}"
        }
        // Example: with holderName empty and dateTo set, the label is the short type name, then "
        // действ. до " and the formatted dateTo.
        if (this.dateTo != null) {
            label += " действ. до ${this.dateTo!!.toStringDate()}"
        }

        return label
    }

    override fun formatDate(): String {
        // Only null yields an empty string; a zero or negative dateTo is still formatted.
        return if  (this.dateTo == null) {
            ""
        } else {
            this.dateTo!!.toStringDate()
        }
    }

    override fun getEmptyFields(): MutableList<String> {
        val emptyFields = mutableListOf<String>()

        if (this.holderName.isNullOrBlank()) {
            emptyFields.add("holderName")
        }
        if (this.ownerName.isNullOrBlank()) {
            emptyFields.add("ownerName")
        }
        // Zero or negative timestamps count as unset, the same as null.
        if (this.dateFrom == null || this.dateFrom!! < 1) {
            emptyFields.add("dateFrom")
        }
        if (this.dateTo == null || this.dateTo!! < 1) {
            emptyFields.add("dateTo")
        }

        return emptyFields
    }
}
