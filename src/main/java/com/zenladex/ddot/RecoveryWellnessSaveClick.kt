/*
 * Checks the recovery wellness form and saves it through HealthRepository in a coroutine launched
 * on the given scope. Each call checks every field's range, then sets isSaving, clears the error,
 * and creates a new record when existingRecord is null or updates that record by its id otherwise.
 * On success it calls onSaved and then onDismiss. On failure the error's display message goes into
 * errorMessage. Either way, isSaving is reset at the end.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import com.zenladex.ddot.api.toDisplayMessage

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecoveryWellnessSaveClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val workHours: MutableIntState,
    private val sittingHours: MutableIntState,
    private val mentalExhaustion: MutableIntState,
    private val waterLiters: MutableState<Double>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val existingRecord: WellnessRecord?,
    private val healthRepository: HealthRepository,
    private val recordedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The ranges are inclusive and all four checks show the same message; for example,
            // workHours 25 stops here and isSaving is never set.
            if (workHours.intValue !in 0..24) {
                errorMessage.value = context.getString(R.string.wellness_recovery_error_complete)
                return@launch
            }
            if (sittingHours.intValue !in 0..24) {
                errorMessage.value = context.getString(R.string.wellness_recovery_error_complete)
                return@launch
            }
            if (mentalExhaustion.intValue !in 1..10) {
                errorMessage.value = context.getString(R.string.wellness_recovery_error_complete)
                return@launch
            }
            if (waterLiters.value !in 0.0..8.0) {
                errorMessage.value = context.getString(R.string.wellness_recovery_error_complete)
                return@launch
            }

            // This is set only after every check passes, so a rejected form leaves isSaving
            // unchanged.
            isSaving.value = true
            errorMessage.value = null
            // runCatching turns any error thrown by the repository into a failed Result instead of
            // ending the coroutine.
            val result =
                runCatching {
                    if (existingRecord == null) {
                        healthRepository.createRecoveryWellness(
                            workHours.intValue,
                            sittingHours.intValue,
                            mentalExhaustion.intValue,
                            waterLiters.value,
                            recordedAt.value.time,
                        )
                    } else {
                        healthRepository.updateRecoveryWellness(
                            existingRecord.id,
                            workHours.intValue,
                            sittingHours.intValue,
                            mentalExhaustion.intValue,
                            waterLiters.value,
                            recordedAt.value.time,
                        )
                    }
                }
            // onSaved runs before onDismiss, so the caller learns of the save before the form is
            // closed.
            result.onSuccess {
                onSaved()
                onDismiss()
            }
            result.exceptionOrNull()?.let { error ->
                errorMessage.value = error.toDisplayMessage()
            }
            // This is reset after either outcome, so the form's controls are enabled again.
            isSaving.value = false
        }
    }
}
