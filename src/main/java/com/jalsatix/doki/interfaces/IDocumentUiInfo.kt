/*
 * Declares the date and the short and long label text a document formats for display.
 */
package com.jalsatix.doki.interfaces

public interface IDocumentUiInfo {
    fun formatDate(): String
    fun formatShortLabel() : String
    fun formatLongLabel() : String
}
