/*
 * localSearchImage calls createSearchImage on every read, so the string is never cached.
 */
package com.jalsatix.doki.interfaces

interface ISearchImage {
    fun createSearchImage(): String
    val localSearchImage : String get() = createSearchImage()
}
