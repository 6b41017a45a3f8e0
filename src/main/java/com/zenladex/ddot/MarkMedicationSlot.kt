/*
 * Marks one medication time slot as taken through the repository, then resets the Compose state
 * that tracked the mark. Both overloads set the submitting flag and a slot key before the suspend
 * call and clear them afterwards, whatever the outcome. They differ in how they ask for a reload
 * and whether they report errors.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto
import java.util.Date

/**
 * Asks for a reload by emptying the cached medication and intake lists, raising isLoading and
 * calling onMedicationsChanged.
 */
private suspend fun markMedicationSlot(
    params: MedicationMarkSlotParams,
    takenAt: Date,
    repository: HealthRepository,
    onMedicationsChanged: () -> Unit,
    isLoading: MutableState<Boolean>,
    markParams: MutableState<MedicationMarkSlotParams?>,
    markingKey: MutableState<String?>,
    markSubmitting: MutableState<Boolean>,
    medDtos: MutableState<List<MedicationDto>>,
    intakeDtos: MutableState<List<IntakeDto>>,
) {
    markSubmitting.value = true
    // The key joins the id and the normalized time, so medication 7 at "08:00" gives "7|08:00".
    markingKey.value = "${params.medicationId}|${params.normalizedHhMm}"
    // A failed mark is ignored; the list is reloaded either way.
    runCatching {
        repository.markMedicationSlotAsTaken(
            params.medicationId,
            params.normalizedHhMm,
            takenAt,
        )
    }
    markingKey.value = null
    markSubmitting.value = false
    markParams.value = null
    // The old lists are cleared and loading is raised before the callback runs, so stale doses are
    // not kept.
    isLoading.value = true
    medDtos.value = emptyList()
    intakeDtos.value = emptyList()
    onMedicationsChanged()
}

/**
 * Stores the exception message, or fixed fallback text, in errorMessage on failure, and asks for a
 * reload by bumping refreshKey.
 */
internal suspend fun markMedicationSlot(
    params: MedicationMarkSlotParams,
    markSubmitting: MutableState<Boolean>,
    markingKey: MutableState<String?>,
    repository: HealthRepository,
    takenAt: Date,
    errorMessage: MutableState<String?>,
    markParams: MutableState<MedicationMarkSlotParams?>,
    refreshKey: MutableIntState,
) {
    markSubmitting.value = true
    markingKey.value = "${params.medicationId}|${params.normalizedHhMm}"
    runCatching {
        repository.markMedicationSlotAsTaken(
            params.medicationId,
            params.normalizedHhMm,
            takenAt,
        )
    }.onFailure { e ->
        errorMessage.value = e.message ?: "Unable to mark dose as taken."
    }
    // This cleanup runs after success and failure alike, because runCatching does not rethrow.
    markingKey.value = null
    markSubmitting.value = false
    markParams.value = null
    // Each call changes the counter, for example from 3 to 4, so anything keyed on it sees a new
    // value.
    refreshKey.intValue++
}
