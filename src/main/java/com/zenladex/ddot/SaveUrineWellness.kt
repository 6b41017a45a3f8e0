/*
 * Validates the urine wellness form, then creates a new record or updates existingRecord through
 * the repository. It holds isSaving true for the length of the request, and the form fields and
 * picker use that flag to lock input. Validation and repository failures are both reported through
 * errorMessage. On success it calls onSaved and then onDismiss.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar

internal suspend fun saveUrineWellness(
    context: Context,
    color: MutableState<String>,
    smell: MutableState<String>,
    times: MutableIntState,
    errorMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    existingRecord: WellnessRecord?,
    repository: HealthRepository,
    urgency: MutableState<String>,
    recordedAt: MutableState<Calendar>,
    painLevel: MutableIntState,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    // Color and smell must be chosen and times must be at least 1. Urgency is optional and is not
    // checked here.
    if (color.value.isBlank() || smell.value.isBlank() || times.intValue < 1) {
        errorMessage.value = context.getString(R.string.wellness_urine_error_complete)
        return
    }
    isSaving.value = true
    // Clears any earlier error before the new attempt.
    errorMessage.value = null
    val result =
        runCatching {
            // A null existingRecord means a new entry; otherwise the same values update that
            // record by its id.
            if (existingRecord == null) {
                repository.createUrineWellness(
                    color = color.value,
                    smell = smell.value,
                    frequency = times.intValue,
                    urgency = urgency.value,
                    recordedAt = recordedAt.value.time,
                    painLevel = painLevel.intValue)
            } else {
                repository.updateUrineWellness(
                    recordId = existingRecord.id,
                    color = color.value,
                    smell = smell.value,
                    frequency = times.intValue,
                    urgency = urgency.value,
                    recordedAt = recordedAt.value.time,
                    painLevel = painLevel.intValue)}}
    result.onSuccess {
        onSaved()
        onDismiss() }
    // Any thrown error becomes a message shown in the form, which stays open.
    result.onFailure { error ->
        errorMessage.value = error.toDisplayMessage() }
    // Runs after either outcome and re-enables the fields; only the early validation return skips
    // it.
    isSaving.value = false
}
