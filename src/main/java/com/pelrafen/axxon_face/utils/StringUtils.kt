/*
 * Converts camera id lists to and from comma-separated text, such as [1, 2] and "1, 2", and
 * formats byte counts for display.
 */
package com.pelrafen.axxon_face.utils

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object StringUtils : org.apache.commons.lang3.StringUtils() {

    fun parse(cameraIds: String): List<Int> {
        return if (cameraIds.isBlank()) listOf()
        else cameraIds.trim().removeSuffix(",")
            .split(", ")
            .map { it.toInt() }
    }

    fun serialise(list : List<Int>) : String {
        val sb = StringBuilder()
        list.forEach {
            sb.append(it)
            sb.append(", ")
        }
        // For [1, 2] the builder holds "1, 2, ". Trimming drops the final space, then the trailing
        // comma is removed.
        return sb.trim().removeSuffix(",").toString()
    }

    fun readableFileSize(size: Long): String {
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        if (size <= 0) return "0 " + units[1]
        // For 2048 bytes the log base 1024 is 1.1, so the group is 1 and the result is "2 kB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }
}
