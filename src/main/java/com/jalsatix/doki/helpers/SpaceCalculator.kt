/*
 * Totals the byte size of a directory tree and formats a byte count using 1024-based units.
 * getFilesSizeIn adds up sizes through the recursive dirSize, then calls
 * convertToStringRepresentation, which picks a unit and hands the division and rounding to format.
 */
package com.jalsatix.doki.helpers

import java.io.File
import java.text.DecimalFormat

class SpaceCalculator {
    private val K = 1024
    private val M = K * K
    private val G = M.toLong() * K.toLong()
    private val T = G * K.toLong()

    fun getFilesSizeIn(dir: File): String? {
        val size: Long = dirSize(dir)
        // A zero total yields an empty string, because convertToStringRepresentation throws for
        // values below 1. A plain file also gives zero, since dirSize counts only directories.
        return if (size >= 1) {
            convertToStringRepresentation(size)
        } else {
            ""
        }
    }

    private fun dirSize(dir: File): Long {
        var result: Long = 0
        if (dir.isDirectory) {
            val fileList: Array<File> = dir.listFiles()!!
            for (i in fileList.indices)
                result += if (fileList[i].isDirectory) {
                    dirSize(fileList[i])
                } else {
                    fileList[i].length()
                }
            return result
        }
        return result
    }

    fun convertToStringRepresentation(value: Long): String? {
        val divider = longArrayOf(T, G, M.toLong(), K.toLong(), 1)
        val unitName = arrayOf("TB", "GB", "MB", "KB", "B")
        if (value < 1) throw IllegalArgumentException("Invalid file size: $value")
        var result: String? = null
        for (i in divider.indices) {
            val division = divider[i]
            // Divisors run from largest to smallest, so the first one not above the value wins.
            // For example, 1536 passes over T, G and M, matches K, and gives "1.5 KB".
            if (value >= division) {
                result = format(value, division, unitName[i])
                break
            }
        }
        return result
    }

    private fun format(value: Long, divider: Long, unitName: String): String {
        val result: Double =
            if (divider > 1) value.toDouble() / divider else value.toDouble()
        return DecimalFormat("#,##0.#").format(result).toString() + " " + unitName
    }
}
