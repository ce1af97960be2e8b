/*
 * Warranty card document with no fields of its own. The constructor forwards all arguments to
 * LoadedDocument, passing dateTimeCreatedUtc before documentName. createSearchImage rebuilds the
 * inherited search text without adding anything, so warranty cards are found only by what the
 * superclass indexes.
 */
package com.jalsatix.doki.entities.documents

class WarrantyCardDocument : LoadedDocument {
    constructor(
        id: String, shortId: String, documentsPackId: String?, documentTypeSystemName: String,
        documentTypeDisplayName: String, documentName: String, dateTimeCreatedUtc: Long,
        isWasRead: Boolean, filledAutomatically: Boolean
    ) :
            super(
                id,
                shortId,
                documentsPackId,
                documentTypeSystemName,
                documentTypeDisplayName,
                dateTimeCreatedUtc,
                documentName,
                isWasRead,
                filledAutomatically
            )

    override fun createSearchImage(): String {
        val text = super.createSearchImage()
        val searchImage = StringBuilder(text)
        return searchImage.toString()
    }
}
