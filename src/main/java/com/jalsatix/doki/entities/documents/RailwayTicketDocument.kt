/*
 * Represents a railway ticket that carries only the shared loaded-document fields and no
 * type-specific data.
 */
package com.jalsatix.doki.entities.documents

class RailwayTicketDocument(
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    documentName: String,
    dateTimeCreatedUtc: Long,
    isWasRead:Boolean,
    filledAutomatically: Boolean
    ) : LoadedDocument(id, shortId, documentsPackId, documentTypeSystemName, documentTypeDisplayName, dateTimeCreatedUtc, documentName, isWasRead, filledAutomatically){

    /**
     * There are no ticket fields to append, so the search text is the same as the base class's
     * result.
     */
    override fun createSearchImage(): String {
        val str=super.createSearchImage()
        return StringBuilder(str)
            .toString()
    }
}
