/*
 * Base document record that holds identity, type, read state, pack membership, timestamps and
 * version counters. It implements the UI-label and search-image interfaces with type-only
 * defaults. Labels fall back to the short name mapped from documentTypeSystemName.
 * documentDisplayName prefers the user's own name once isChangedByUser is set, and formatDate
 * yields an empty string.
 */
package com.jalsatix.doki.entities.documents

import com.jalsatix.doki.entities.others.DocumentTypes
import com.jalsatix.doki.interfaces.IDocumentUiInfo
import com.jalsatix.doki.interfaces.ISearchImage
import java.io.Serializable

open class UnknownDocument : IDocumentUiInfo, Serializable, ISearchImage {
    var id: String
    var shortId: String
    var documentsPackId: String?
    var documentTypeSystemName: String
    var documentTypeDisplayName: String
    var dateTimeCreatedUtc: Long
    var documentName: String?
    var isWasRead: Boolean
    var documentPackIds: MutableList<String>
    var dateTimeDeleted: Long?
    var dateTimeLastViewed: Long
    var reminderAvailable: Boolean
    var fieldsDataVersion: Int
    var imageDataVersion: Int
    /**
     * This is the only property fixed at construction; every other field can be reassigned.
     */
    val filledAutomatically: Boolean
    var isChangedByUser: Boolean
    var isBackground: Boolean

    constructor(
        id: String, shortId: String, documentsPackId: String?,
        documentTypeSystemName: String, documentTypeDisplayName: String,
        dateTimeCreatedUtc: Long, documentName: String?, isWasRead: Boolean,
        documentPackIds: List<String> = ArrayList(), dateTimeDeleted: Long? = null,
        dateTimeLastViewed: Long = -1L, reminderAvailable: Boolean = true,
        fieldsDataVersion: Int = 1, imageDataVersion: Int = 1,
        filledAutomatically: Boolean,
        isChangedByUser: Boolean = false,
        isBackground: Boolean = false
    ) {
        this.id = id
        this.shortId = shortId
        this.documentsPackId = documentsPackId
        this.documentTypeSystemName = documentTypeSystemName
        this.documentTypeDisplayName = documentTypeDisplayName
        this.dateTimeCreatedUtc = dateTimeCreatedUtc
        this.documentName = documentName
        this.isWasRead = isWasRead
        // Copies into a new mutable list, so later edits to documentPackIds do not touch the
        // caller's list.
        this.documentPackIds = documentPackIds.toMutableList()
        this.dateTimeDeleted = dateTimeDeleted
        this.dateTimeLastViewed = dateTimeLastViewed
        this.reminderAvailable = reminderAvailable
        this.fieldsDataVersion = fieldsDataVersion
        this.imageDataVersion = imageDataVersion
        this.filledAutomatically = filledAutomatically
        this.isChangedByUser = isChangedByUser
        this.isBackground = isBackground
    }

    override fun createSearchImage(): String {
        val searchImage = StringBuilder()
        // At this level only the type display name and the document name are searchable, one per
        // line.
        searchImage.append(documentTypeDisplayName).appendln()
        searchImage.append(documentName).appendln()
        return searchImage.toString()
    }

    fun documentDisplayName(): String {
        // A renamed document whose name is null shows as an empty string and does not fall back to
        // the type label.
        return if (isChangedByUser) documentName ?: ""
        else formatLongLabel()
    }

    override fun formatShortLabel(): String {
        return formatLongLabel()
    }

    override fun formatLongLabel(): String {
        return DocumentTypes.documentTypeToShortName(documentTypeSystemName)
    }

    /**
     * No date is known at this level, so an empty string means there is nothing to show.
     */
    override fun formatDate(): String {
        return ""
    }
}
