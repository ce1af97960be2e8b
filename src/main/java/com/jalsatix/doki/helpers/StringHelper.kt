/*
 * Helpers that build display text. They abbreviate legal-form phrases in organization names,
 * shorten full names to initials, fetch plural resources and cut decimal strings to a given number
 * of digits.
 */
package com.jalsatix.doki.helpers

import android.content.Context
import java.math.BigDecimal

fun String.shortenOrganization() =
  this.replace("Общество с ограниченной ответственностью", "ООО")
      .replace("Акционерное общество", "АО")
      .replace("Индивидуальный предприниматель", "ИП")

fun String.shortenFullName(): String {
  val split = this.split(" ")
  var result = split[0]
  for (i in 1 until split.size) {
    // The first word stays whole, and each later word becomes its first character followed by a
    // dot.
    result += " ${split[i][0]}."
  }

  return result
}

fun Context.getPluralString(resourceId: Int, quantity: Int): String {
  return this.resources.getQuantityString(resourceId, quantity, quantity)
}

fun String.roundDown(count: Int): String {
  var index = 0
  // Scientific notation is parsed as a BigDecimal and rounded half-up. Other numbers are cut, not
  // rounded.
  if (this.contains("E")) {
    return this.roundBigDecimal(this, count).toString()
  } else {
    if (this.contains(".")) {
      index = this.indexOf(".")
    } else if (this.contains(",")) {
      index = this.indexOf(",")
    } else {
      // A whole number has no digits to cut.
      return this
    }
  }

  var resultString = this

  // Moves past the separator and count digits. For "3.14159" with count 2, index becomes 1 + 3 =
  // 4, and the result is "3.14".
  index += count + 1

  if (index < resultString.length) {
    resultString = resultString.substring(0, index)
  }

  return resultString
}

fun String.roundBigDecimal(value: String, decimalPlace: Int): BigDecimal {
  var bd = BigDecimal(value)
  bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP)
  return bd
}
