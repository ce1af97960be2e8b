/*
 * Converts between date text and epoch milliseconds with strict (non-lenient) SimpleDateFormat
 * objects, using the default locale and time zone. isDate tries four patterns in order, checks
 * each with the pattern overload, converts the first match through toLongDate and accepts only
 * years after 1900. Parsing failures return 0 (notSetDate) instead of throwing, and the formatters
 * return "" for values they treat as unset.
 */
package com.jalsatix.doki.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.NoSuchElementException

const val baseDatePattern = "dd.MM.yyyy"
const val notSetDate = 0L

fun String.isDate(): Boolean {
    try {
        if(this.isBlank()) return false
        val corrects = arrayListOf("dd.MM.yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "yyyy.MM.dd")
        // The first pattern that parses strictly wins, so a day-first string such as "01.05.2023"
        // is matched by "dd.MM.yyyy".
        val res = corrects.find { this.isDate(it) } ?: return false

        val date = Calendar.getInstance()
        date.timeInMillis = this.toLongDate(res)

        // Rejects years up to 1900, so "01.01.1899" parses but still gives false.
        if (date.get(Calendar.YEAR) > 1900) {
            return true
        }
    }
    catch(e:NoSuchElementException){}
    catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * parse(String) reads from the start of the text and does not require the whole string to be used.
 */
fun String.isDate(pattern:String): Boolean {
    val simpleDateFormat = SimpleDateFormat(pattern)
    simpleDateFormat.isLenient = false
    try {
        simpleDateFormat.parse(this)
    } catch (x: ParseException) { return false }
    return true
}

fun String.toLongDate(pattern:String): Long {
    // Empty text and unparseable text both return notSetDate.
    if (this.length == 0) return notSetDate
    return try {
        val simpleDateFormat = SimpleDateFormat(pattern)
        simpleDateFormat.isLenient = false
        simpleDateFormat.parse(this).time
    } catch (x: Exception) { notSetDate }
}
/**
 * Returns the result of the first pattern that gives a non-zero value, or 0 if none does.
 */
fun String.toLongDateForFilterVarious(): Long {
    val dates = arrayListOf("dd.MM.yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "yyyy.MM.dd")
    for (s in dates) {
        val res = toLongDateForFilter(s)
        if (res != 0L) return res
    }
    return 0L
}

fun String.toLongDateForFilter(pattern:String): Long {
    if (this.length == 0) return 0
    return try {
        val simpleDateFormat = SimpleDateFormat(pattern)
        simpleDateFormat.isLenient = false
        simpleDateFormat.parse(this).time
    } catch (x: Exception) { 0L }
}

fun String.toLongDate(): Long {
    return this.toLongDate(baseDatePattern)
}

fun Long.toStringDateTime(): String {
    // Only -1 maps to "", so 0 is formatted as the epoch date in the default time zone.
    if (this == -1L) return ""
    val date = Date(this)
    val simpleDateFormat = SimpleDateFormat("$baseDatePattern HH:mm")
    simpleDateFormat.isLenient = false
    try {
        return simpleDateFormat.format(date)
    } catch (e: ParseException) { }
    return ""
}

fun Long.toStringDate(): String {
    // Zero and negative values, notSetDate among them, return "".
    if (this < 1) return ""
    val date = Date(this)
    val simpleDateFormat = SimpleDateFormat(baseDatePattern)
    simpleDateFormat.isLenient = false
    try { return simpleDateFormat.format(date) } catch (e: ParseException) { }
    return ""
}
