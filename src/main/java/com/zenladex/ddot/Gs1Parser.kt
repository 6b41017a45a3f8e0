/*
 * Extracts a serial number and a sensor code from a scanned payload using application identifiers
 * 21 and 91, trying three strategies in turn. Parenthesized markers are read first, then
 * FNC1-separated segments, then a character scan of unseparated text. Each later pass only fills a
 * value that is still null, so an earlier match is never overwritten. The result always carries
 * the trimmed payload.
 */
package com.zenladex.ddot

object Gs1Parser {
    // GS1 group separator (FNC1) between variable-length element strings
    private const val FNC1 = '\u001D'

    fun parse(raw: String): Gs1ScanResult {
        val payload = raw.trim()
        // A payload that is empty after trimming skips every pass and yields both values as null.
        if (payload.isEmpty()) return Gs1ScanResult(serialNumber = null, sensorCode = null, rawPayload = payload)

        var serial = extractParenthesized(payload, "(21)")
        var sensor = extractParenthesized(payload, "(91)")

        if (serial == null || sensor == null) {
            val segmentPrefixed = extractFromSegmentPrefixes(payload)
            if (serial == null) serial = segmentPrefixed.first
            if (sensor == null) sensor = segmentPrefixed.second
        }

        if (serial == null || sensor == null) {
            val embedded = extractEmbedded(payload)
            if (serial == null) serial = embedded.first
            if (sensor == null) sensor = embedded.second
        }

        return Gs1ScanResult(
            serialNumber = serial?.takeIf { it.isNotBlank() },
            sensorCode = sensor?.takeIf { it.isNotBlank() },
            rawPayload = payload
        )
    }

    private fun extractParenthesized(source: String, ai: String): String? {
        val start = source.indexOf(ai)
        if (start < 0) return null
        val valueStart = start + ai.length
        // The value runs up to the next '(' or the end, so "(21)AB12(91)345" gives "AB12" for the
        // serial.
        val nextOpen = source.indexOf('(', startIndex = valueStart)
        val segment = if (nextOpen >= 0) source.substring(valueStart, nextOpen) else source.substring(valueStart)
        return segment.trim().takeIf { it.isNotBlank() }
    }

    private fun extractFromSegmentPrefixes(source: String): Pair<String?, String?> {
        var serial: String? = null
        var sensor: String? = null
        // Without any FNC1 the whole payload is a single segment, and only its leading identifier
        // can match.
        source.split(FNC1).forEach { segment ->
            when {
                // With no separator the serial is cut before the first "91", so "21AB9145" gives
                // "AB"; the sensor then stays null here because that segment starts with "21".
                segment.startsWith("21") -> serial = segment.drop(2)
                    .let { if (FNC1 in source) it else it.substringBefore("91") }
                    .trim().takeIf(String::isNotBlank)
                segment.startsWith("91") -> sensor = segment.drop(2).trim().takeIf(String::isNotBlank)
            }
        }
        return serial to sensor
    }

    // Fallback for payloads without separators: reads the values following the first "21" and "91" occurrences.
    // A serial is only accepted if it contains at least one letter.
    private fun extractEmbedded(source: String): Pair<String?, String?> {
        var serial: String? = null
        // The first "21" anywhere is taken, even inside other digits.
        val serialIdx = source.indexOf("21").takeIf { it >= 0 }
        if (serialIdx != null) {
            var i = serialIdx + 2
            val value = buildString {
                while (i < source.length) {
                    val c = source[i]
                    if (c == FNC1) break
                    // The scan stops at "91", so "21AB1291345" yields serial "AB12" and then
                    // sensor "345".
                    if (source.regionMatches(i, "91", 0, 2, ignoreCase = false)) break
                    if (!c.isLetterOrDigit() && c != '-') break
                    append(c)
                    i += 1
                }
            }
            // A run of only digits and hyphens is ignored and leaves the serial null.
            if (value.any(Char::isLetter)) serial = value
        }

        var sensor: String? = null
        val sensorIdx = source.indexOf("91").takeIf { it >= 0 }
        if (sensorIdx != null) {
            var i = sensorIdx + 2
            val value = buildString {
                while (i < source.length) {
                    val c = source[i]
                    // The sensor value is the digit run after the first "91" and ends at the first
                    // non-digit.
                    if (c == FNC1 || !c.isDigit()) break
                    append(c)
                    i += 1
                }
            }
            sensor = value.takeIf(String::isNotBlank)
        }

        return serial to sensor
    }
}
