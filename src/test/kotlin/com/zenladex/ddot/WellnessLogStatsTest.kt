/*
 * Checks the summary stats for sleep, mood, symptoms and recovery, and the wellness card states
 * built from WellnessRecord lists. Records are placed a given number of hours before a fixed now
 * through at(), so the window each one falls in is exact. Every from() and card builder takes that
 * now as an argument.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord
import com.zenladex.ddot.api.models.WellnessRecordData
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class WellnessLogStatsTest {
    private val now = Date(1_700_000_000_000L)

    /**
     * 3_600_000 ms is an hour, and the result is an ISO-8601 instant string.
     */
    private fun at(hoursAgo: Long) = Instant.ofEpochMilli(now.time - hoursAgo * 3_600_000L).toString()

    /**
     * The id is r plus the hours, giving r2, r72 and r240 for the card's order check.
     */
    private fun record(hoursAgo: Long, data: WellnessRecordData) = WellnessRecord("r$hoursAgo", "p", "k", at(hoursAgo), data = data)

    // Three logs, 2 hours, 3 days and 10 days old: the windows count the first one or two, the
    // averages take all three, and the newest log leads the wellness card.
    @Test
    fun statsCountTheirWindowsAndAverageEveryLog() {
        // Nights of 8, 7 and 6 hours average 7h. Qualities 8, 6 and 4 average 6.0/10, and
        // awakenings 1, 2 and 0 average 1.0.
        val sleep = listOf(
            record(2, WellnessRecordData(sleepTime = at(10), wakeTime = at(2), sleepQuality = 8, nightAwakenings = 1)),
            record(72, WellnessRecordData(sleepTime = at(79), wakeTime = at(72), sleepQuality = 6, nightAwakenings = 2)),
            record(240, WellnessRecordData(sleepTime = at(246), wakeTime = at(240), sleepQuality = 4, nightAwakenings = 0)),
        )
        assertEquals(
            SleepDetailStats(1, 2, "7h", "6.0/10", "1.0"),
            SleepDetailStats.from(sleep, now),
        )

        // Index i gives stress 3, 4, 5, which averages 4.0, and energy 8, 7, 6, which averages
        // 7.0. Happy is two of the three moods.
        val mood = listOf(2L, 72L, 240L).zip(listOf("happy", "calm", "happy")).mapIndexed { i, (h, m) ->
            record(h, WellnessRecordData(mood = m, stressLevel = 3 + i, energyLevel = 8 - i, cravings = "none"))
        }
        assertEquals(MoodDetailStats(1, 2, "happy", "4.0/10", "7.0/10"), MoodDetailStats.from(mood, now))

        // One headache and one fatigue in three logs give 33% each, and severities 6, 3 and 0
        // average 3.0.
        val symptoms = listOf(
            record(2, WellnessRecordData(headache = true, fatigue = false, symptomSeverity = 6)),
            record(72, WellnessRecordData(headache = false, fatigue = true, symptomSeverity = 3)),
            record(240, WellnessRecordData(headache = false, fatigue = false, symptomSeverity = 0)),
        )
        assertEquals(SymptomsDetailStats(1, 2, "33%", "33%", "3.0"), SymptomsDetailStats.from(symptoms, now))

        // Work hours 8, 6, 7 average 7.0h, and water 2.0, 3.0, 4.0 averages 3.0L. Recovery has a
        // single count, which holds only the 2-hour log.
        val recovery = listOf(8, 6, 7).mapIndexed { i, work ->
            record(listOf(2L, 72L, 240L)[i], WellnessRecordData(workHours = work, sittingHours = 4, mentalExhaustion = 5, waterIntakeLiters = 2.0 + i))
        }
        assertEquals(RecoveryDetailStats(1, "7.0h", "4.0h", "3.0L", "5.0/10"), RecoveryDetailStats.from(recovery, now))

        // The list is reversed to oldest first, yet the card lists r2, r72, r240, so the card
        // orders records newest first itself.
        val card = recovery.reversed().toRecoveryWellnessCardState(now)
        assertEquals(1, card.twentyFourHourLogCount)
        assertEquals(listOf("r2", "r72", "r240"), card.recordCards.map { it.id })
    }

    @Test
    fun anEmptyLogShowsDashesAndAnEmptyCard() {
        // The mood field is null here, where the other text fields show a dash.
        assertEquals(SleepDetailStats(0, 0, "—", "—", "—"), SleepDetailStats.from(emptyList(), now))
        assertEquals(MoodDetailStats(0, 0, null, "—", "—"), MoodDetailStats.from(emptyList(), now))
        assertEquals(SymptomsDetailStats(0, 0, "—", "—", "—"), SymptomsDetailStats.from(emptyList(), now))
        assertEquals(RecoveryDetailStats(0, "—", "—", "—", "—"), RecoveryDetailStats.from(emptyList(), now))
        assertEquals(SleepWellnessCardState(), emptyList<WellnessRecord>().toSleepWellnessCardState(now))
    }
}
