/*
 * Serializable receipt line item, with all four values kept as strings.
 */
package com.jalsatix.doki.entities.documents

import java.io.Serializable

open class RecieptDocumentItem(
    val quantity: String,
    val name: String,
    val priceRub: String,
    val sumRub: String
) : Serializable
