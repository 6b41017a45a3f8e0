package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.HealthRepository

import java.util.Date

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
    // This key, formatted as medicationId|normalizedHhMm, marks which slot is in flight while the
    // request runs.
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
    // These resets run after both success and failure, so the refresh key is bumped and the dialog
    // params are cleared even when marking fails.
    markingKey.value = null
    markSubmitting.value = false
    markParams.value = null
    refreshKey.intValue++
}
