/*
 * Validates and saves an insulin log entry when invoked. It runs inside a coroutine, checks for a
 * non-blank name and a positive dose, then creates a new record or updates the existing one
 * through the repository. Shared states supply the inputs and receive the error text and a saving
 * flag that the sheet observes. The callbacks run only after a successful save.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.InsulinLog
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InsulinSaveAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val insulinName: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val doseUnits: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val existingRecord: InsulinLog?,
    private val healthRepository: HealthRepository,
    private val injectionType: MutableState<String>,
    private val remarks: MutableState<String>,
    private val injectedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val trimmedName = insulinName.value.trim()
            // A blank or whitespace-only name stops here, before any repository call.
            if (trimmedName.length == 0) {
                errorMessage.value = context.insulinErrorName()
                return@launch
            }
            // Empty, non-numeric or overflowing text becomes 0, so "", "abc" or "99999999999" fail
            // the dose check just as "-2" does.
            val dose = doseUnits.value.toIntOrNull() ?: 0
            if (dose <= 0) {
                errorMessage.value = context.insulinErrorDose()
                return@launch
            }
            // Marks the save as in progress and clears any earlier validation message before the
            // repository call.
            isSaving.value = true
            errorMessage.value = null
            // Exceptions from the repository are captured instead of thrown, so a failed save
            // still reaches the flag reset below.
            val result =
                runCatching {
                    // A null existingRecord means a new entry; otherwise its id selects the record
                    // to update.
                    if (existingRecord == null) {
                        healthRepository.createInsulinLog(
                            name = trimmedName,
                            injectionType = injectionType.value,
                            doseUnits = dose,
                            remarks = remarks.value,
                            injectedAt = injectedAt.value.time,
                        )
                    } else {
                        healthRepository.updateInsulinLog(
                            insulinLogId = existingRecord.id,
                            name = trimmedName,
                            injectionType = injectionType.value,
                            doseUnits = dose,
                            remarks = remarks.value,
                            injectedAt = injectedAt.value.time,
                        )
                    }
                }
            // onSaved runs before onDismiss, and neither runs when the save fails.
            if (result.isSuccess) {
                onSaved()
                onDismiss()
            }
            if (result.exceptionOrNull() != null) {
                errorMessage.value = context.insulinErrorSave()
            }
            isSaving.value = false
        }
    }
}
