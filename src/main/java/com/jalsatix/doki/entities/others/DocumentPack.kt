/*
 * Open record of a named document pack, with creation time, status flags, optional deletion time
 * and a fields data version starting at 1.
 */
package com.jalsatix.doki.entities.others

open class DocumentPack(
        val id: String,
        var name: String,
        val dateTimeCreatedUtc: Long,
        var isActive: Boolean = false,
        var isDeletable: Boolean = true,
        var isOther: Boolean = false,
        var isPersonal: Boolean = false,
        var dateTimeDeletedUnix: Long? = null,
        var fieldsDataVersion: Int = 1)
