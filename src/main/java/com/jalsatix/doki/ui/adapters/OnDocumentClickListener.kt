/*
 * Callback pair a list uses to report taps and long presses on a document card; the document may
 * be null.
 */
package com.jalsatix.doki.ui.adapters

import com.jalsatix.doki.entities.documents.LoadedDocument

/**
 * Click and long-click callbacks of a document card, each with the card's document.
 */
interface OnDocumentClickListener {
    fun onItemClick(document: LoadedDocument?)
    fun onItemLongClick(document: LoadedDocument?)
}
