/*
 * Turns a raw measurement packet into a normalized reading, or into a signal that history transfer
 * ended or failed. parseMeasurement screens short marker packets and length, then tries
 * parseFormat at offsets 1 and 0 in an order set by the first byte; the first layout that
 * validates wins. parseFormat reads little-endian fields, checks the CRC through securityManager,
 * and gets a UTC timestamp string from resolveRecordedAt.
 */
package com.zenladex.ddot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

internal class D3ReadingParser(
    private val securityManager: D3SecurityManager,
) {
    /**
     * Outcomes of parseMeasurement; Invalid carries a short reason tag such as "len<12".
     */
    sealed interface ParseResult {
        data class Reading(val reading: D3NormalizedReading) : ParseResult
        data object HistoricalEnd : ParseResult
        data object HistoricalError : ParseResult
        data class Invalid(val reason: String?) : ParseResult
    }

    fun parseMeasurement(
        data: ByteArray,
        baseRecordedAt: Date,
        sessionStartUtc: Date?,
        sampleIntervalMinutes: Int,
        maxValidSequence: Int?,
    ): ParseResult {
        if (data.isEmpty()) return ParseResult.Invalid("empty")
        val marker = data[0].toInt() and 0xFF
        // 0xAA and 0xBB packets are short control frames checked by their own CRC; a bad CRC
        // yields Invalid rather than the control result.
        if (marker == 0xAA) return if (validateShortPacketCrc(data)) ParseResult.HistoricalEnd else ParseResult.Invalid("historical_end_crc")
        if (marker == 0xBB) return if (validateShortPacketCrc(data)) ParseResult.HistoricalError else ParseResult.Invalid("historical_error_crc")
        if (data.size < 12) return ParseResult.Invalid("len<12")

        // Markers 12..16 try the layout starting at offset 1 first.
        val formats = if (marker in 0x0C..0x10) listOf(1, 0) else listOf(0, 1)
        // Example: marker 0x0C tries offset 1, then offset 0; a null from parseFormat moves on to
        // the next layout.
        for (format in formats) {
            parseFormat(data, format, baseRecordedAt, sessionStartUtc, sampleIntervalMinutes, maxValidSequence)?.let { return ParseResult.Reading(it) }
        }
        return ParseResult.Invalid("all_formats_failed")
    }

    private fun parseFormat(
        data: ByteArray,
        start: Int,
        baseRecordedAt: Date,
        sessionStartUtc: Date?,
        sampleIntervalMinutes: Int,
        maxValidSequence: Int?,
    ): D3NormalizedReading? {
        // The layout needs 14 bytes from start: sequence at +0, glucose at +2, flags at +4, trend
        // at +5, mode at +10, CRC at +12.
        if (start + 14 > data.size) return null
        val sequence = littleEndianU16(data[start], data[start + 1])
        if (sequence > 10_000) return null
        val historyFlag = (data[start + 4].toInt() and 0x80) != 0
        // A live reading is the sensor's newest, one past the last sequence of its status.
        if (maxValidSequence != null && sequence > maxValidSequence + if (historyFlag) 0 else 1) return null
        val glucoseRaw = littleEndianU16(data[start + 2], data[start + 3])
        val glucoseMgdl = glucoseToMgdl(glucoseRaw, data[start + 3].toInt() and 0xFF) ?: return null
        val hourTenths = data[start + 5].toInt() and 0xFF
        val trendCode = if (hourTenths != 0) hourTenths else null
        val mode = data[start + 10].toInt() and 0xFF
        // The CRC spans from byte 0, so with offset 1 the leading marker byte is included; a
        // mismatch does not reject the packet but is passed on as crcValid=false to the mappers.
        val crcValid = securityManager.crc16Ccitt(data.copyOfRange(0, start + 12)) == littleEndianU16(data[start + 12], data[start + 13])
        val recordedAt = resolveRecordedAt(historyFlag, sequence, baseRecordedAt, sessionStartUtc, sampleIntervalMinutes, maxValidSequence)
        val state = D3BackendContractMapper.sensorState(mode, crcValid)
        val quality = D3BackendContractMapper.qualityFlag(mode, crcValid).apiValue
        return D3NormalizedReading(
            sequenceNo = sequence,
            recordedAt = recordedAt,
            glucoseMgdl = glucoseMgdl,
            qualityFlag = quality,
            sensorState = state.apiValue,
            isHistory = historyFlag,
            trend = trendCode,
            sensorCurrent = null,
            statusCode = mode,
            cv = null,
            crcValid = crcValid,
        )
    }

    private fun validateShortPacketCrc(data: ByteArray): Boolean {
        if (data.size < 5) return false
        val expected = littleEndianU16(data[3], data[4])
        val calculated = securityManager.crc16Ccitt(data.copyOfRange(0, 3))
        return calculated == expected
    }

    // Converts the raw value (tenths of mmol/L) to mg/dL; falls back to the single byte when out of range.
    private fun glucoseToMgdl(glucoseRaw: Int, oneByteFallback: Int): Int? {
        // Example: raw 55 gives 5.5 * 18.018 = 99.1, rounded to 99; raw 0 gives 0, so the single
        // byte is tried.
        val raw = (glucoseRaw / 10.0 * 18.018).roundToInt()
        if (raw in 20..600) return raw
        if (oneByteFallback in 20..600) return oneByteFallback
        return null
    }

    private fun resolveRecordedAt(
        isHistory: Boolean,
        sequence: Int,
        baseRecordedAt: Date,
        sessionStartUtc: Date?,
        sampleIntervalMinutes: Int,
        maxValidSequence: Int?,
    ): String {
        if (!isHistory || sampleIntervalMinutes <= 0) return baseRecordedAt.toIsoDateTime()
        val intervalMs = sampleIntervalMinutes * 60_000L
        // Estimate from session start: sequence 12 at 5 minutes lands 60 minutes after start;
        // dropped if later than one minute past base.
        val sessionEstimate = sessionStartUtc
            ?.let { Date(it.time + sequence * intervalMs) }
            ?.takeIf { it.time <= baseRecordedAt.time + 60_000L }
        // Otherwise count back from the newest sequence: latest 100, sequence 97, 5 minutes gives
        // base minus 15 minutes; sequences past latest clamp to base.
        val currentSequenceEstimate = maxValidSequence?.let { latest ->
            Date(baseRecordedAt.time - (latest - sequence).coerceAtLeast(0) * intervalMs)
        }
        return (sessionEstimate ?: currentSequenceEstimate ?: baseRecordedAt).toIsoDateTime()
    }

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state.
     */
    private fun Date.toIsoDateTime(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(this)

    private fun littleEndianU16(low: Byte, high: Byte): Int = (low.toInt() and 0xFF) or ((high.toInt() and 0xFF) shl 8)
}
