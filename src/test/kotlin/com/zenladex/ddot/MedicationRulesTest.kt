package com.zenladex.ddot

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto
import com.zenladex.ddot.stubs.backend.BackendStub
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

    /** The end date's picker starts at the start day, but the start can be moved past it afterwards: the save refuses that. */
    @Test
    fun anEndDateBeforeTheStartIsRefusedButTheStartDayItselfPasses() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        BackendStub.shared
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 15) }
        fun saveWithEnd(end: Calendar): String? {
            val error = mutableStateOf<String?>(null)
            // runBlocking returns once the save it launched is over.
            runBlocking {
                MedicationSaveAction(
                    this, mutableStateOf(false), error, app, mutableStateListOf("09:00"), null, HealthRepository.get(app),
                    mutableStateOf("Metformin"), mutableStateOf("TABLET"), mutableStateOf("500 mg"), mutableStateOf("1 tablet"),
                    mutableStateOf(start), mutableStateOf<Calendar?>(end), mutableStateOf(false), mutableStateOf(""), mutableStateOf(""),
                    mutableStateOf("ACTIVE"), {}, {},
                )()
            }
            return error.value
        }
        val refused = app.getString(R.string.meds_error_end_date)
        assertEquals(refused, saveWithEnd(Calendar.getInstance().apply { stripCalendarTime() }))
        // The start's own day, at an earlier hour, is not before it (the save goes on, to the stand-in, which knows no profile here).
        assertNotEquals(refused, saveWithEnd((start.clone() as Calendar).apply { stripCalendarTime() }))
    }
}
