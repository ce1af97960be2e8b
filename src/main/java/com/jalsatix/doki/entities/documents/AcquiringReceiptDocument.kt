/*
 * Models an acquiring receipt: common document data plus card number, organization, sum and
 * receipt date, three of which extend the search text. The base constructor gets
 * dateTimeCreatedUtc before documentName, reversing this class's parameter order.
 */
package com.jalsatix.doki.entities.documents

import java.math.BigDecimal

// Чек эквайринга
class AcquiringReceiptDocument(
        id: String,
        shortId: String,
        documentsPackId: String?,
        documentTypeSystemName: String,
        documentTypeDisplayName: String,
        documentName: String,
        dateTimeCreatedUtc: Long,
        isWasRead: Boolean,
        filledAutomatically: Boolean,
        var receiptDate: Long?,
        var cardNumber: String?,
        var organization: String?,
        var sumRub: BigDecimal?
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
        // Each value ends with a line separator; a null value is written as the word null, and
        // receiptDate is left out.
        builder.append(cardNumber)
        builder.appendln()
        builder.append(organization)
        builder.appendln()
        builder.append(sumRub)
        builder.appendln()

        result = builder.toString()

        return result
    }
}
