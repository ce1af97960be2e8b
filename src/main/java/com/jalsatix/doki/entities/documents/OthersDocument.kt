/*
 * Declares OthersDocument, a LoadedDocument with no fields of its own; the constructor takes
 * documentName before dateTimeCreatedUtc and passes them in the parent's order.
 */
package com.jalsatix.doki.entities.documents

class OthersDocument (
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    documentName: String,
    dateTimeCreatedUtc: Long,
    isWasRead: Boolean,
    filledAutomatically: Boolean,
): LoadedDocument(
    id,
    shortId,
    documentsPackId,
    documentTypeSystemName,
    documentTypeDisplayName,
    dateTimeCreatedUtc,
    documentName,
    isWasRead,
    filledAutomatically
) {
    /**
     * Returns the parent's search text without adding anything.
     */
    override fun createSearchImage(): String {
        return (super.createSearchImage())
    }
}
