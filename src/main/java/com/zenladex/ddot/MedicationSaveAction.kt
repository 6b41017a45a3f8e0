/*
 * Validates the medication form held in shared Compose state, then creates or updates the record
 * through HealthRepository. Invoking the action launches a coroutine in the given scope; the
 * action then returns without waiting for it. Inside that coroutine, isSaving and errorMessage
 * frame the work. Every check and the repository call run inside one runCatching block, so any
 * thrown exception ends the attempt and fills errorMessage. On success onSaved runs before onDone,
 * and isSaving is reset afterwards in either outcome.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.MedicationDto
import com.zenladex.ddot.api.models.MedicationFrequencyDto
import com.zenladex.ddot.api.toDisplayMessage

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MedicationSaveAction(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
    private val timeSlots: SnapshotStateList<String>,
    private val existingRecord: MedicationDto?,
    private val healthRepository: HealthRepository,
    private val name: MutableState<String>,
    private val formApi: MutableState<String>,
    private val strength: MutableState<String>,
    private val dosage: MutableState<String>,
    private val startCal: MutableState<Calendar>,
    private val endCal: MutableState<Calendar?>,
    private val doctorPrescribed: MutableState<Boolean>,
    private val doctorName: MutableState<String>,
    private val notes: MutableState<String>,
    private val statusApi: MutableState<String>,
    private val onSaved: () -> Unit,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isSaving.value = true
            errorMessage.value = null
            runCatching {
                // error() throws with the localized message, and runCatching routes it to
                // onFailure; the checks run in order, so only the first failing one is reported.
                if (name.value.isBlank()) error(context.medsErrorName())
                if (strength.value.isBlank()) error(context.medsErrorStrength())
                if (dosage.value.isBlank()) error(context.medsErrorDosage())
                // Slots that normalize to the same string collapse into one, and the sort compares
                // the strings.
                val times = timeSlots.map { MedicationIntakeSupport.normalizeHhMm(it) }.distinct().sorted()
                if (times.isEmpty()) error(context.medsErrorTime())
                // End date must not fall before the start date; only the day part is compared
                val endAfterStartOk =
                    if (endCal.value == null) true else {
                        // Working on clones leaves the Calendars held in state untouched by
                        // stripCalendarTime.
                        val s = startCal.value.clone() as Calendar
                        val e = (endCal.value!!.clone() as Calendar)
                        s.stripCalendarTime()
                        e.stripCalendarTime()
                        // Example: a start on the 10th at 18:00 and an end on the 10th at 09:00
                        // both strip to the same day, so the check passes.
                        e.timeInMillis >= s.timeInMillis
                    }
                if (!endAfterStartOk) error(context.medsErrorEndDate())
                // The frequency type is always DAILY; only the times vary.
                val freq = MedicationFrequencyDto(
                    type = "DAILY",
                    times = times
                )
                // A null existingRecord means a new entry; otherwise its id is updated, and only
                // the update sends status.
                if (existingRecord == null) {
                    healthRepository.createMedication(
                        name = name.value.trim(),
                        form = formApi.value,
                        strength = strength.value.trim(),
                        dosage = dosage.value.trim(),
                        frequency = freq,
                        startDate = startCal.value.toYyyyMmDd(),
                        endDate = endCal.value?.toYyyyMmDd(),
                        prescribedBy = if (doctorPrescribed.value) "DOCTOR" else "SELF",
                        doctorName = doctorName.value,
                        notes = notes.value
                    )
                } else {
                    healthRepository.updateMedication(
                        medicationId = existingRecord.id,
                        name = name.value.trim(),
                        form = formApi.value,
                        strength = strength.value.trim(),
                        dosage = dosage.value.trim(),
                        frequency = freq,
                        startDate = startCal.value.toYyyyMmDd(),
                        endDate = endCal.value?.toYyyyMmDd(),
                        prescribedBy = if (doctorPrescribed.value) "DOCTOR" else "SELF",
                        doctorName = doctorName.value,
                        notes = notes.value,
                        status = statusApi.value
                    )
                }
            }.onSuccess {
                onSaved()
                onDone()
            }.onFailure { errorMessage.value = it.toDisplayMessage() }
            // Runs after success or failure, so the saving flag never stays set once the block
            // completes.
            isSaving.value = false
        }
    }
}
