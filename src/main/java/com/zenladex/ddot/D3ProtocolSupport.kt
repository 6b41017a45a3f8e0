/*
 * Decodes raw byte payloads from the CGM characteristics listed in Characteristic into small
 * summary records. Each parse function first rejects payloads below a minimum length, then reads
 * fields at fixed offsets through the little-endian helpers. For feature, session start and status
 * payloads, crc16Ccitt is run over the bytes before a trailing two-byte CRC and the two values are
 * compared. A mismatch only sets crcValid to false, and every field is still decoded.
 * runningStatusLabel turns the running status byte from parseStatus into text.
 */
package com.zenladex.ddot

import java.util.Date

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object D3ProtocolSupport {
    /**
     * UUIDs in the Bluetooth 128-bit base form; CCCD is the descriptor that is written to turn on
     * notifications.
     */
    object Characteristic {
        const val CGM_FEATURE = "00002aa8-0000-1000-8000-00805f9b34fb"
        const val CGM_MEASUREMENT = "00002aa7-0000-1000-8000-00805f9b34fb"
        const val CGM_SPECIFIC_OPS_CONTROL_POINT = "00002aac-0000-1000-8000-00805f9b34fb"
        const val CGM_SESSION_START_TIME = "00002aaa-0000-1000-8000-00805f9b34fb"
        const val CGM_STATUS = "00002aa9-0000-1000-8000-00805f9b34fb"
        const val RECORD_ACCESS_CONTROL_POINT = "00002a52-0000-1000-8000-00805f9b34fb"
        const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
    }

    data class FeatureSummary(
        val startBy: Int,
        val startByVersion: Triple<Int, Int, Int>,
        val passwordExists: Boolean,
        val crcSupported: Boolean,
        val factoryCalibrationSupported: Boolean,
        val workTimeDays: Int,
        val sampleTimeMinutes: Int,
        val crcValid: Boolean
    )

    data class SessionStartSummary(
        val startTimeUtc: Date,
        val runTimeSeconds: Long,
        val timezoneOffsetQuarterHours: Int,
        val crcValid: Boolean
    )

    data class StatusSummary(
        val totalReadingCount: Int,
        val runningStatus: Int,
        val factoryCode: Int,
        val crcValid: Boolean
    )

    data class MeasurementSummary(
        val sequenceNo: Int,
        val glucoseMgdl: Int,
        val isHistory: Boolean,
        val statusCode: Int
    )

    fun parseFeature(data: ByteArray): FeatureSummary? {
        /**
         * Bytes 0 to 8 hold the fields, and bytes 9 and 10 hold the little-endian CRC over them.
         */
        if (data.size < 11) return null
        val storedCrc = littleEndianU16(data, 9)
        val computedCrc = crc16Ccitt(data.copyOfRange(0, 9))

        return FeatureSummary(
            startBy = data[0].toInt().and(0xFF),
            startByVersion = Triple(
                data[1].toInt().and(0xFF),
                data[2].toInt().and(0xFF),
                data[3].toInt().and(0xFF)
            ),
            passwordExists = data[4].toInt() != 0,
            crcSupported = data[5].toInt() != 0,
            factoryCalibrationSupported = data[6].toInt() != 0,
            workTimeDays = data[7].toInt().and(0xFF),
            sampleTimeMinutes = data[8].toInt().and(0xFF),
            crcValid = computedCrc == storedCrc
        )
    }

    fun parseSessionStartTime(data: ByteArray): SessionStartSummary? {
        if (data.size < 11) return null
        // Seconds are multiplied by 1000 below because Date expects milliseconds since the epoch.
        val startTimeSeconds = littleEndianU32(data, 0).toLong()
        val runTimeSeconds = littleEndianU32(data, 4).toLong()
        // The byte stays signed, so 0xF8 gives -8, which is minus two hours.
        val timezoneOffsetQuarterHours = data[8].toInt()
        val storedCrc = littleEndianU16(data, 9)
        val computedCrc = crc16Ccitt(data.copyOfRange(0, 9))
        return SessionStartSummary(
            startTimeUtc = Date(startTimeSeconds * 1000L),
            runTimeSeconds = runTimeSeconds,
            timezoneOffsetQuarterHours = timezoneOffsetQuarterHours,
            crcValid = computedCrc == storedCrc
        )
    }

    fun parseStatus(data: ByteArray): StatusSummary? {
        // Layout: last sequence in bytes 0 to 1, running status in byte 2, factory code in bytes 3
        // to 4, and the CRC over the first five bytes in bytes 5 to 6.
        if (data.size < 7) return null
        val storedCrc = littleEndianU16(data, 5)
        val computedCrc = crc16Ccitt(data.copyOfRange(0, 5))
        // The count is the stored last sequence plus one, in 16 bits: a stored 0 gives 1, and 0xFFFF
        // (no reading yet) gives 0.
        return StatusSummary(
            totalReadingCount = (littleEndianU16(data, 0) + 1) and 0xFFFF,
            runningStatus = data[2].toInt().and(0xFF),
            factoryCode = littleEndianU16(data, 3),
            crcValid = computedCrc == storedCrc
        )
    }

    /**
     * A null input gives null, and codes not listed here give "Unknown sensor state".
     */
    fun runningStatusLabel(runningStatus: Int?): String? {
        return when (runningStatus) {
            null -> null
            0x00 -> "Connected"
            0x01 -> "Not running"
            0x02 -> "Manually stopped"
            0x08 -> "Expired"
            0x0E, 0x0F -> "Unexpected stop"
            0x24, 0x25, 0x26 -> "Stopped"
            0x33 -> "Polarization in progress"
            0x41, 0x42, 0x43 -> "Abnormal sensor state"
            else -> "Unknown sensor state"
        }
    }

    fun parseMeasurement(data: ByteArray): MeasurementSummary? {
        if (data.size < 12) return null
        val firstByte = data[0].toInt().and(0xFF)
        // Payloads whose first byte is 0xAA or 0xBB are returned as null before any field is read.
        if (firstByte == 0xAA || firstByte == 0xBB) return null

        val sequenceNo = littleEndianU16(data, 0)
        val rawGlucose = littleEndianU16(data, 2)
        // Raw values from 20 to 330 are kept as mg/dL. Other values are read as tenths of mmol/L
        // times 18: raw 55 gives 99, raw 600 gives 1080 clamped to 500, and raw 5 gives 9 raised
        // to 20.
        val glucoseMgdl = if (rawGlucose in 20..330) {
            rawGlucose
        } else {
            ((rawGlucose.toDouble() / 10.0) * 18.0).roundToInt().coerceIn(20, 500)
        }

        return MeasurementSummary(
            sequenceNo = sequenceNo,
            glucoseMgdl = glucoseMgdl,
            isHistory = (data[4].toInt().and(0x80) != 0),
            statusCode = data[9].toInt().and(0xFF)
        )
    }

    private fun littleEndianU16(bytes: ByteArray, offset: Int): Int {
        // An offset past the end gives 0 instead of throwing, but the callers' length checks keep
        // every offset they use in range.
        if (offset + 1 >= bytes.size) return 0
        return bytes[offset].toInt().and(0xFF) or
            (bytes[offset + 1].toInt().and(0xFF) shl 8)
    }

    private fun littleEndianU32(bytes: ByteArray, offset: Int): Int {
        if (offset + 3 >= bytes.size) return 0
        // Byte 3 shifted by 24 lands in the sign bit, so results of 2^31 or more come back
        // negative.
        return bytes[offset].toInt().and(0xFF) or
            (bytes[offset + 1].toInt().and(0xFF) shl 8) or
            (bytes[offset + 2].toInt().and(0xFF) shl 16) or
            (bytes[offset + 3].toInt().and(0xFF) shl 24)
    }

    /**
     * Reflected CRC-16: polynomial 0x8408 (0x1021 bit-reversed), shifting right from an initial
     * 0xFFFF with no final XOR.
     */
    internal fun crc16Ccitt(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor byte.toInt().and(0xFF)
            repeat(8) {
                crc = if ((crc and 0x0001) != 0) {
                    (crc ushr 1) xor 0x8408
                } else {
                    crc ushr 1
                }
            }
        }
        // The mask keeps the result in 0..0xFFFF, so it can be compared directly with
        // littleEndianU16.
        return crc and 0xFFFF
    }
}
