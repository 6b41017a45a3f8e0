package com.zenladex.ddot

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The API's timestamps are ISO-8601 in UTC ("2024-03-04T15:35:00Z", with or without a fraction,
 * or with an explicit offset); the app shows them in its own (the device's) time zone.
 */
object AppDateTime {

    /** Null for null, blank or unparseable input. A timestamp without a zone is read as UTC. */
    fun parseApiUtc(value: String?): Date? {
        val raw = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val instant = runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: return null
        return Date.from(instant)
    }

    /** Formats an API timestamp in the app's time zone; unparseable input gives [fallback]. */
    fun formatApiUtc(
        value: String?,
        pattern: String,
        fallback: String = "—",
        locale: Locale = Locale.getDefault()
    ): String = parseApiUtc(value)?.let { format(it, pattern, locale) } ?: fallback

    fun format(date: Date, pattern: String, locale: Locale = Locale.getDefault()): String =
        SimpleDateFormat(pattern, locale).apply { timeZone = TimeZone.getDefault() }.format(date)

    /** The app's UTC offset in minutes at [epochMillis] (daylight saving included). */
    fun appTimeZoneOffsetMinutes(epochMillis: Long): Int =
        TimeZone.getDefault().getOffset(epochMillis) / 60_000
}
