/*
 * Formats and parses UTC timestamps in ISO 8601 form ending in Z.
 */
package com.zenladex.ddot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun isoDateTime(date: Date): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return fmt.format(date)
}

fun parseIsoUtc(value: String): Date? {
    // New formatters per call avoid sharing a SimpleDateFormat, which is not thread-safe. Parsing
    // tries milliseconds first, then whole seconds, and returns null if neither matches.
    val formats = listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
    )
    formats.forEach { it.timeZone = TimeZone.getTimeZone("UTC") }
    formats.forEach { format ->
        runCatching { format.parse(value) }.getOrNull()?.let { return it }
    }
    return null
}
