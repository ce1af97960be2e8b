/*
 * Models a cashier order with amount, date, number, from, organization and subject. Its text
 * fields extend the search text, both labels share formatLongLabel, and the shown date is the
 * order's own date rather than its creation time.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.helpers.shortenOrganization
import com.jalsatix.doki.helpers.toStringDate
import java.math.BigDecimal

// ПКО
class CashierOrderDocument(
        id: String,
        shortId: String,
        documentsPackId: String?,
        documentTypeSystemName: String,
        documentTypeDisplayName: String,
        documentName: String,
        dateTimeCreatedUtc: Long,
        isWasRead: Boolean,
        filledAutomatically: Boolean,
        var amount: BigDecimal?,
        var date: Long?,
        var documentNumber: String?,
        var from: String?,
        var organization: String?,
        var subject: String?
) : LoadedDocument(id,
        shortId,
        documentsPackId,
        documentTypeSystemName,
        documentTypeDisplayName,
        dateTimeCreatedUtc,
        documentName,
        isWasRead,
        filledAutomatically) {

    override fun createSearchImage(): String {
        var result = super.createSearchImage()

        val builder = StringBuilder(result)
        // Only the four text fields are added, one per line; amount and date are not searchable,
        // and null values appear as the word null.
        builder.append(documentNumber)
        builder.appendln()
        builder.append(from)
        builder.appendln()
        builder.append(organization)
        builder.appendln()
        builder.append(subject)
        builder.appendln()

        result = builder.toString()

        return result
    }

    override fun formatShortLabel(): String {
        // Short and long labels are identical for this type.
        return formatLongLabel()
    }

    override fun formatLongLabel(): String {
        var label = DocumentTypes.documentTypeToShortName(documentTypeSystemName)
        if (!organization.isNullOrEmpty()) {
            // A mutable property cannot be smart cast after the check, hence the !!; a null or
            // empty organization leaves just the type's short name.
            label = "$label ${organization!!.shortenOrganization()}"
        }
        return label
    }

    override fun formatDate(): String {
        val createdDate = date ?: return ""
        return createdDate.toStringDate()
    }
}
