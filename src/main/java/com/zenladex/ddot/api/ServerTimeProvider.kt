/*
 * Learns the offset between the server clock and the device clock from HTTP Date headers. It
 * stores that offset in shared preferences so it survives restarts. initialize must run first;
 * until it does, headers are ignored and the offset stays 0. now and currentTimeMillis always add
 * the offset, while trustedCurrentTimeMillis adds it only past a threshold.
 */
package com.zenladex.ddot.api

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object ServerTimeProvider {
    private const val PREFS_NAME = "server_time_store"
    private const val KEY_OFFSET_MS = "offset_ms"
    /**
     * Two minutes, or 120000 ms.
     */
    private const val DEFAULT_TRUSTED_CLOCK_SKEW_THRESHOLD_MS = 2 * 60 * 1000L

    // Difference between server time and the local device clock, in milliseconds.
    @Volatile private var offsetMs: Long = 0L
    @Volatile private var initialized: Boolean = false
    private var appContext: Context? = null

    fun initialize(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        val sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Restores the last stored offset, or 0 if none was ever stored.
        offsetMs = sp.getLong(KEY_OFFSET_MS, 0L)
        initialized = true
    }

    fun updateFromDateHeader(dateHeader: String?) {
        if (!initialized || dateHeader.isNullOrBlank()) return
        val serverMs = parseHttpDate(dateHeader)?.time ?: return
        val localMs = System.currentTimeMillis()
        // For example, a server reading of 10:00:05 against a device reading of 10:00:00 gives
        // +5000 ms. Each new header replaces the old offset and is not averaged with it.
        val newOffset = serverMs - localMs
        offsetMs = newOffset
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putLong(KEY_OFFSET_MS, newOffset)
            ?.apply()
    }

    fun now(): Date = Date(currentTimeMillis())

    fun currentTimeMillis(): Long = System.currentTimeMillis() + offsetMs

    /**
     * Returns a local device clock time that is only corrected to match the backend
     * when the learned skew exceeds the configured threshold.
     */
    fun trustedCurrentTimeMillis(
        skewThresholdMillis: Long = DEFAULT_TRUSTED_CLOCK_SKEW_THRESHOLD_MS
    ): Long {
        val localMs = System.currentTimeMillis()
        // The skew is compared by its magnitude. With a threshold of 120000, an offset of 90000
        // returns plain device time, while an offset of -150000 returns device time minus 150000.
        return if (abs(offsetMs) > skewThresholdMillis) localMs + offsetMs else localMs
    }

    fun currentOffsetMillis(): Long = offsetMs

    private fun parseHttpDate(value: String): Date? {
        // Creating fresh formatters on each call means no SimpleDateFormat is shared between
        // threads.
        val formats = listOf(
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US)
        )
        // The asctime pattern has no zone field, so this GMT setting decides how that pattern is
        // read.
        formats.forEach { it.timeZone = TimeZone.getTimeZone("GMT") }
        for (fmt in formats) {
            try {
                val d = fmt.parse(value)
                // The first pattern that parses wins. Failures are swallowed and the next pattern
                // is tried, and the method returns null if none match.
                if (d != null) return d
            } catch (_: Throwable) {
            }
        }
        return null
    }
}
