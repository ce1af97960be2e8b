package com.jalsatix.doki.interfaces

interface ISearchImage {
    fun createSearchImage(): String
    /**
     * Defaults to calling createSearchImage unless an implementer overrides it.
     */
    fun getLocalSearchImage() : String = createSearchImage()
}
