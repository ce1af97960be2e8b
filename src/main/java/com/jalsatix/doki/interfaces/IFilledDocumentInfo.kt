/*
 * Reports a document's empty fields, and isFilled is true only when that list is empty.
 */
package com.jalsatix.doki.interfaces

public interface IFilledDocumentInfo {
    fun getEmptyFields(): List<String>

    val isFilled: Boolean
        get() = getEmptyFields().isEmpty()
}
