/*
 * Checks that Gs1Parser finds the serial (AI 21) and the sensor code (AI 91) in parenthesized,
 * group-separated and run-together GS1 payloads, trimming the raw payload. It also checks that a
 * blank serial or one made only of digits gives null.
 */
package com.zenladex.ddot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Gs1ParserTest {
    @Test
    fun parenthesizedPayloadGivesSerialAndSensorCode() {
        val result = Gs1Parser.parse(" (01)08901234567890(21)AB12(91)0042 ")
        assertEquals("AB12", result.serialNumber)
        assertEquals("0042", result.sensorCode)
        // The raw payload keeps the parentheses but loses the surrounding spaces.
        assertEquals("(01)08901234567890(21)AB12(91)0042", result.rawPayload)
    }

    @Test
    fun groupSeparatedAndEmbeddedPayloads() {
        val separated = Gs1Parser.parse("0108901234567890\u001D21SN-77X\u001D911234")
        assertEquals("SN-77X", separated.serialNumber)
        assertEquals("1234", separated.sensorCode)
        // With no separators, AI 01 takes its fixed 14 digits. The serial runs until "91", so
        // AB1291004 splits into AB12 and 004.
        val embedded = Gs1Parser.parse("010890123456789021AB1291004")
        assertEquals("AB12", embedded.serialNumber)
        assertEquals("004", embedded.sensorCode)
    }

    @Test
    fun blankOrDigitOnlySerialIsRejected() {
        assertNull(Gs1Parser.parse("   ").serialNumber)
        // The payload parses, but a serial of only digits, here 12345, is rejected.
        assertNull(Gs1Parser.parse("01089012345678902112345").serialNumber)
    }
}
