/*
 * Holds a local file's raw bytes and their metadata.
 */
package com.jalsatix.doki.entities.documents

open class LocalFoundDocument(
    val data: ByteArray,
    val dateAdded: Long,
    val dateModified: Long,
    val displayName: String,
    val mimeType: String,
    val description: String?,
    val title: String?) {

    /**
     * Reads the clock twice, so dateAdded and dateModified can differ by a millisecond;
     * description and title are left null.
     */
    constructor(displayName: String, mimeType: String, data: ByteArray) : this(
        data,
        System.currentTimeMillis(),
        System.currentTimeMillis(),
        displayName,
        mimeType,
        null,
        null
    )
}
