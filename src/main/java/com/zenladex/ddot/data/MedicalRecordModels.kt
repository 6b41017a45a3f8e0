package com.zenladex.ddot.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats an ISO date string for UI display; returns the input unchanged if it cannot be parsed.
 */
fun formatReportDate(isoDate: String): String {
    // Tried in order, milliseconds first; 'Z' is a literal, so times parse in the default time
    // zone, not UTC.
    val inputFormats = listOf(
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    )
    val outputFormat = SimpleDateFormat("MMM d, yyyy", Locale.US)

    // parse throws on a mismatch; runCatching yields null so the next format is tried.
    val parsedDate: Date? = inputFormats.firstNotNullOfOrNull { format ->
        runCatching { format.parse(isoDate) }.getOrNull()
    }

    return if (parsedDate != null) {
        outputFormat.format(parsedDate)
    } else {
        isoDate
    }
}
