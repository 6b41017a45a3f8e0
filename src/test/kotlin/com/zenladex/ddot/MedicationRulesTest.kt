package com.zenladex.ddot

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MedicationRulesTest {
    @Test
    fun adherenceCountsTheDueDosesOfTheMedicationsTakenNow() {
        val now = Date()
        fun intake(id: String, medicationId: String, hours: Int, status: String) = IntakeDto(
            id = id, medicationId = medicationId, scheduledAt = Date(now.time + hours * 3_600_000L).toInstant().toString(), status = status,
        )
        val taking = listOf(MedicationDto("a", "p", "A", "TABLET", "500 mg", "1 tablet", "ACTIVE"))
        val taken = intake("1", "a", -30, "TAKEN")
        val later = intake("4", "a", 3, "PENDING")
        // Skipped and missed doses count against it; doses still ahead and other medications don't.
        val period = listOf(taken, intake("2", "a", -20, "SKIPPED"), intake("3", "a", -2, "PENDING"), later, intake("5", "b", -1, "TAKEN"))
        assertEquals(33, computeAdherencePercent(taking, period, now))
        assertEquals(100, computeAdherencePercent(taking, listOf(taken, later), now))
        assertNull(computeAdherencePercent(taking, listOf(later), now))
    }

    @Test
    fun aPresetReplacesTheReminderTimesWithItsOwn() {
        val slots = mutableStateListOf("07:30", "12:00", "18:00")
        AddMedicationTimePresets.forEach { preset ->
            ApplyPresetTimes(slots, preset)()
            assertEquals(preset.times, slots.toList())
            // Saved as they stand: already normalized, in order and once each.
            assertEquals(preset.times, preset.times.map(MedicationIntakeSupport::normalizeHhMm).distinct().sorted())
        }
        assertEquals(listOf(1, 2, 3, 2), AddMedicationTimePresets.map { it.times.size })
    }
}
