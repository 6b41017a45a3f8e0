/*
 * Checks pure rules from the health log screens at their edges. These are BMI bands, blood
 * pressure status, the day ranges and totals of the diet filter, and the windows and badge of the
 * insulin dashboard. Each rule gets a fixed "now" and hand-built records, so the results do not
 * depend on the clock.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.DietLogItemResponse
import com.zenladex.ddot.api.models.DietLogRecord
import com.zenladex.ddot.api.models.InsulinLog
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HealthLogRulesTest {
    @Test
    fun bmiClassBoundariesBelongToTheClassAbove() {
        // Each boundary, 18.5, 25.0 and 30.0, falls into the band above it. NaN gets no band.
        val classes = listOf(18.49, 18.5, 24.99, 25.0, 29.99, 30.0).map { bmiScaleBandFor(it)?.title }
        assertEquals(listOf("Underweight", "Normal", "Normal", "Overweight", "Overweight", "Obese"), classes)
        assertNull(bmiScaleBandFor(Double.NaN))
    }

    @Test
    fun bloodPressureStatusTakesTheHigherBandOfTheTwoValues() {
        // The status is the worse of the two bands. 120/60 is elevated because of systolic, 110/80
        // because of diastolic, and 118/90 is high because of diastolic alone.
        val statuses = listOf(119 to 79, 120 to 60, 110 to 80, 139 to 89, 140 to 60, 118 to 90).map { (s, d) -> BpDetailStatus.of(s, d) }
        assertEquals(
            listOf(BpDetailStatus.NORMAL) + List(3) { BpDetailStatus.ELEVATED } + List(2) { BpDetailStatus.HIGH },
            statuses,
        )
    }

    @Test
    fun dietRangeCoversWholeDaysAndItsStatsPreferTheRecordTotal() {
        val now = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 20, 15, 30, 0) }.time
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Fourteen days means today plus the 13 days before it, from midnight to 23:59:59.
        val days14 = dietActiveDateRange(DietLogsTimeFilter.Days14, null, null, now)
        assertEquals("2025-03-07 00:00:00 – 2025-03-20 23:59:59", "${day.format(days14.from)} – ${day.format(days14.to)}")
        // Custom days picked in either order, and Today.
        val custom = dietActiveDateRange(DietLogsTimeFilter.Custom, day.parse("2025-03-05 10:00:00"), day.parse("2025-03-01 08:00:00"), now)
        assertEquals("2025-03-01 00:00:00 – 2025-03-05 23:59:59", "${day.format(custom.from)} – ${day.format(custom.to)}")
        assertEquals("2025-03-20 00:00:00", day.format(dietActiveDateRange(DietLogsTimeFilter.Today, null, null, now).from))

        fun item(kcal: Double, carbs: Double) = DietLogItemResponse("x", 1.0, "g", kcal, carbs)
        val records = listOf(
            DietLogRecord("a", "p", "LUNCH", listOf(item(100.0, 10.0), item(50.5, 5.5)), recordedAt = "2025-03-20T08:00:00Z"),
            DietLogRecord("b", "p", "DINNER", listOf(item(999.0, 20.0)), totalCalories = 300.0, recordedAt = "2025-03-19T08:00:00Z"),
        )
        // Record a has no total, so its items sum to 150.5 kcal. Record b's total of 300 overrides
        // its items' 999. Carbs always come from the items. The expected totals drop the halves:
        // 450.5 becomes 450 and 35.5 becomes 35.
        assertEquals(DietLogStats(mealCount = 2, totalCalories = 450, totalCarbs = 35), DietLogStats.from(records))
    }

    @Test
    fun insulinStatsCountTheLast24HoursAndAverageTheLast7Days() {
        val now = Date.from(Instant.parse("2025-03-20T12:00:00Z"))
        // Each log is injected the given number of hours before the fixed now.
        fun log(hoursAgo: Long, units: Int) = InsulinLog(
            "id$hoursAgo", "p", name = "Lantus", injectionType = "LONG_ACTING", doseUnits = units,
            injectedAt = Instant.parse("2025-03-20T12:00:00Z").minusSeconds(hoursAgo * 3600).toString(),
        )
        // Logs at 1 h, 30 h and 240 h ago count as 1 within 24 h and 2 within 7 days. The 240 h
        // log is outside both windows.
        val state = listOf(log(30, 20), log(1, 10), log(24 * 10, 30)).toInsulinDashboardState(now)
        assertEquals(listOf(1, 2), listOf(state.logCount24h, state.logCount7d))
        // The latest dose is the 1 h log's 10 U. The average is (10 + 20) / 2 = 15 U over the
        // 7-day logs.
        assertEquals(listOf("10 U", "15 U", "Lantus", "On track"), listOf(state.latestDoseText, state.averageDoseText, state.latestName, state.statusBadgeTitle))
        // No log in the window: no badge, and a dose-free day is flagged once a log exists.
        assertNull(emptyList<InsulinLog>().toInsulinDashboardState(now).statusBadgeTitle)
        // The only log here is 30 h old, so the last 24 h have none.
        assertEquals("No dose today", listOf(log(30, 20)).toInsulinDashboardState(now).statusBadgeTitle)
    }
}
