/*
 * A single callback for a click on a document pack item, and its argument may be null.
 */
package com.jalsatix.doki.entities.others

interface OnDocumentPackClickListener {
    fun onItemClick(documentPack: DocumentPack?)
}
