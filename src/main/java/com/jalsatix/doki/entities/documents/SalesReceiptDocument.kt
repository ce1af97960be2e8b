/*
 * Document type that adds no fields of its own. The constructor forwards every argument to
 * LoadedDocument, passing dateTimeCreatedUtc ahead of documentName, and createSearchImage returns
 * the inherited search text unchanged.
 */
package com.jalsatix.doki.entities.documents

class SalesReceiptDocument : LoadedDocument {
    constructor(
        id: String,
        shortId: String,
        documentsPackId: String?,
        documentTypeSystemName: String,
        documentTypeDisplayName: String,
        documentName: String,
        dateTimeCreatedUtc: Long,
        isWasRead: Boolean,
        filledAutomatically: Boolean
    ) : super(
        id, shortId, documentsPackId, documentTypeSystemName, documentTypeDisplayName,
        dateTimeCreatedUtc, documentName, isWasRead, filledAutomatically
    )

    override fun createSearchImage(): String {
        val text = super.createSearchImage()
        val searchImage = StringBuilder(text)
        return searchImage.toString()
    }
}
