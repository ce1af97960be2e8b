/*
 * Two gender values; constant names are lowercase, matching text elsewhere.
 */
package com.jalsatix.doki.entities.enums

enum class Genders {
    female,
    male
}
