/*
 * Defines the base class for loaded documents. It adds no state and forwards its nine constructor
 * values to UnknownDocument. It also offers a factory that rebuilds a LoadedDocument from an
 * UnknownDocument, and declares click and swipe callbacks.
 */
package com.jalsatix.doki.entities.documents

open class LoadedDocument (
    id: String,
    shortId: String,
    documentsPackId: String?,
    documentTypeSystemName: String,
    documentTypeDisplayName: String,
    dateTimeCreatedUtc: Long,
    documentName: String?,
    isWasRead: Boolean,
    filledAutomatically: Boolean
): UnknownDocument(
    id,
    shortId,
    documentsPackId,
    documentTypeSystemName,
    documentTypeDisplayName,
    dateTimeCreatedUtc,
    documentName,
    isWasRead,
    filledAutomatically = filledAutomatically,
) {
    companion object {
        /**
         * Copies the nine base values into a new plain LoadedDocument, so the result is never a
         * subclass and carries no subclass fields.
         */
        fun from(unknownDocument: UnknownDocument): LoadedDocument {
            return LoadedDocument(
                unknownDocument.id,
                unknownDocument.shortId,
                unknownDocument.documentsPackId,
                unknownDocument.documentTypeSystemName,
                unknownDocument.documentTypeDisplayName,
                unknownDocument.dateTimeCreatedUtc,
                unknownDocument.documentName,
                unknownDocument.isWasRead,
                unknownDocument.filledAutomatically
            )
        }
    }

    /**
     * Both callbacks take a nullable document, so implementers must handle null.
     */
    interface OnDocumentClickListener {
        fun onItemClick(document: LoadedDocument?)
    }

    interface OnItemSwipedListener {
        fun onItemSwiped(document: LoadedDocument?)
    }
}
