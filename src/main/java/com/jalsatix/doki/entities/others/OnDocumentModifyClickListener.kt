/*
 * Callbacks for four actions on a document pack. Each receives a nullable DocumentPack, so
 * implementations must handle null.
 */
package com.jalsatix.doki.entities.others

interface OnDocumentModifyClickListener {
    fun onSetActiveButtonClick(documentPack: DocumentPack?)
    fun onEditButtonClick(documentPack: DocumentPack?)
    fun onDeleteButtonClick(documentPack: DocumentPack?)
    fun onShareButtonClick(documentPack: DocumentPack?)
}
