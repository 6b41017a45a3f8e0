/*
 * Checks how D3ReadingParser treats CRC checks on a measurement packet and on the end-of-history
 * marker. Packets are built with a CRC from the same D3SecurityManager the parser uses. Each
 * packet is then corrupted without recomputing the CRC: a bad reading is still returned but
 * flagged, while a bad end marker is rejected as Invalid.
 */
package com.zenladex.ddot

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class D3ReadingParserTest {
    private val security = D3SecurityManager()
    private val parser = D3ReadingParser(security)

    /**
     * Appends the CRC-16/CCITT low byte first, then the high byte.
     */
    private fun withCrc(vararg bytes: Int): ByteArray {
        val data = ByteArray(bytes.size) { bytes[it].toByte() }
        val crc = security.crc16Ccitt(data)
        return data + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    private fun parse(packet: ByteArray) = parser.parseMeasurement(packet, Date(1_000_000), null, 5, 10)

    @Test
    fun aBadCrcMarksTheReadingAsAnErrorAndVoidsTheHistoryMarkers() {
        // Sequence 3, 55 tenths of mmol/L (99 mg/dL), live, mode 0.
        val packet = withCrc(3, 0, 55, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val good = (parse(packet) as D3ReadingParser.ParseResult.Reading).reading
        assertEquals(Triple(99, true, "OK"), Triple(good.glucoseMgdl, good.crcValid, good.qualityFlag))

        // Changing the value without updating the CRC breaks the checksum. The packet still parses
        // as a Reading, but it is flagged as an error.
        packet[2] = 56
        val bad = (parse(packet) as D3ReadingParser.ParseResult.Reading).reading
        assertEquals(listOf(false, "ERROR", "FAULT"), listOf(bad.crcValid, bad.qualityFlag, bad.sensorState))

        val end = withCrc(0xAA, 0, 0)
        assertEquals(D3ReadingParser.ParseResult.HistoricalEnd, parse(end))
        // Byte 4 is the CRC's high byte, so this changes only the checksum.
        end[4] = (end[4] + 1).toByte()
        assertEquals(D3ReadingParser.ParseResult.Invalid("historical_end_crc"), parse(end))
    }
}
