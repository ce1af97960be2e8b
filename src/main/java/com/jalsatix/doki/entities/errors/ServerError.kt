/*
 * Serializable server error holding a title, a status code and messages.
 */
package com.jalsatix.doki.entities.errors

import java.io.Serializable

class ServerError(
        var title: String,
        var status: Int,
        var errors: List<String>) : Serializable {
    /**
     * Reads the first message, so an empty errors list throws IndexOutOfBoundsException.
     */
    val errorText: String
        get() = errors[0]
}
