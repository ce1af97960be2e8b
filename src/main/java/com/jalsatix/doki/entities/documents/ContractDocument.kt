/*
 * Models a contract with only the common document data; documentName and dateTimeCreatedUtc reach
 * LoadedDocument in the opposite order from this constructor's parameters.
 */
package com.jalsatix.doki.entities.documents

// договор
class ContractDocument(
        id: String,
        shortId: String,
        documentsPackId: String?,
        documentTypeSystemName: String,
        documentTypeDisplayName: String,
        documentName: String,
        dateTimeCreatedUtc: Long,
        isWasRead: Boolean,
        filledAutomatically: Boolean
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

        // The builder adds nothing, so this returns the base search text unchanged.
        val builder = StringBuilder(result)
        result = builder.toString()

        return result
    }
}
