/*
 * Checks that AppDateTime reads each timestamp form the backend sends as the same UTC instant, and
 * shows it in the device zone. The zone is pinned to India (+5:30) for each test and restored
 * afterwards, so an unzoned string read as local time would be 330 minutes off and fail.
 */
package com.zenladex.ddot

import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class AppDateTimeTest {
    private val savedZone = TimeZone.getDefault()

    @Before
    fun useIndiaTime() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    @Test
    fun everyFormTheBackendSendsIsOneInstant() {
        val expected = 1_709_566_500_000L // 2024-03-04 15:35:00 UTC
        // The offset form reads 21:05 at +05:30, which is 15:35 UTC. The bare form has no zone and
        // must still read as UTC, not as the India default. The padded form has no seconds.
        listOf(
            "2024-03-04T15:35:00Z",
            "2024-03-04T15:35:00.000Z",
            "2024-03-04T15:35:00.000000Z",
            "2024-03-04T21:05:00+05:30",
            "2024-03-04T15:35:00",
            " 2024-03-04T15:35Z ",
        ).forEach { assertEquals(it, expected, AppDateTime.parseApiUtc(it)?.time) }
        // A fraction of .123 is kept as 123 ms, not dropped.
        assertEquals(expected + 123, AppDateTime.parseApiUtc("2024-03-04T15:35:00.123Z")?.time)
    }

    @Test
    fun shownInTheAppZoneWithFallbackOnBadInput() {
        val utc = "2024-03-04T15:35:00.000Z"
        // 15:35 UTC plus 5:30 gives 21:05 local time, shown as "9:05 PM".
        assertEquals("4 Mar 2024, 9:05 PM", AppDateTime.formatApiUtc(utc, "d MMM yyyy, h:mm a", "—", Locale.US))
        // 330 minutes is India's +5:30 at that instant.
        assertEquals(330, AppDateTime.appTimeZoneOffsetMinutes(1_709_566_500_000L))
        // Text that does not parse gives back the caller's fallback, not the raw input or null.
        assertEquals("raw", AppDateTime.formatApiUtc("04/03/2024 15:35", "h:mm a", "raw", Locale.US))
        assertEquals("—", AppDateTime.formatApiUtc(null, "h:mm a", "—", Locale.US))
        assertNull(AppDateTime.parseApiUtc(""))
        // Month 13 is rejected rather than rolled into the next year.
        assertNull(AppDateTime.parseApiUtc("2024-13-04T15:35:00Z"))
    }
}
