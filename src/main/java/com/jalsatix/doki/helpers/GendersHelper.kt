/*
 * Tests whether a string is exactly this constant's name, giving false for null or unknown names.
 */
package com.jalsatix.doki.helpers

import com.jalsatix.doki.entities.enums.Genders

fun Genders.equal(value: String?): Boolean {
    if (value == null) {
        return false
    }

    try {
        return Genders.valueOf(value) == this
    } catch (e: IllegalArgumentException) {
    }
    return false
}
