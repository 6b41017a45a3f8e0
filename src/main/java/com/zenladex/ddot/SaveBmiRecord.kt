/*
 * Saves a BMI record through the repository and reports progress. It turns saving on and clears
 * the error, then calls onSaved and onDismiss on success, or passes a display message to
 * errorMessage on failure, and finally turns saving off.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage

import java.util.Calendar

internal suspend fun saveBmiRecord(
    isSaving: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    healthRepository: HealthRepository,
    heightCm: Double,
    weightKg: Double,
    recordedAt: Calendar,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    isSaving(true)
    errorMessage(null)

    runCatching {
        healthRepository.createBmi(
            heightCm,
            weightKg,
            recordedAt.time,
        )
    }
        .onSuccess {
            onSaved()
            onDismiss()
        }
        .onFailure { throwable ->
            errorMessage(throwable.toDisplayMessage())
        }

    isSaving(false)
}
