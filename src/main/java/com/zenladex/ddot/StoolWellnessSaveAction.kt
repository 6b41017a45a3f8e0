/*
 * Checks a stool wellness form kept in Compose state and saves it through HealthRepository. The
 * class is itself a no-argument function, so it can be passed straight in as a click handler. Each
 * call launches a coroutine on the given scope and reads every form state at that moment. It
 * creates a record when no existing record was supplied, and otherwise updates that record by its
 * id. It writes isSaving and errorMessage back so the UI can lock input and show failures.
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

internal class StoolWellnessSaveAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val consistency: MutableState<String>,
    private val color: MutableState<String>,
    private val urgency: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val existingRecord: WellnessRecord?,
    private val healthRepository: HealthRepository,
    private val painLevel: MutableIntState,
    private val notes: MutableState<String>,
    private val timezone: MutableState<String>,
    private val recordedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Consistency, colour and urgency are required before saving.
            if (
                consistency.value.isBlank() ||
                color.value.isBlank() ||
                urgency.value.isBlank()
            ) {
                // This early return happens before isSaving is set, so a form with missing fields
                // stays editable and only shows the error.
                errorMessage.value =
                    context.getString(R.string.wellness_bowel_error_complete)
                return@launch
            }
            // The error from any earlier attempt is cleared before the request, so a stale message
            // never shows alongside a new save.
            isSaving.value = true
            errorMessage.value = null
            val result =
                runCatching {
                    // Calendar.time converts the chosen date and time to a Date, which both
                    // repository calls take as the record timestamp.
                    val ts = recordedAt.value.time
                    if (existingRecord == null) {
                        healthRepository.createStoolWellness(
                            consistency = consistency.value,
                            color = color.value,
                            painLevel = painLevel.intValue,
                            urgency = urgency.value,
                            notes = notes.value,
                            timezone = timezone.value,
                            recordedAt = ts,
                        )
                    } else {
                        healthRepository.updateStoolWellness(
                            recordId = existingRecord.id,
                            consistency = consistency.value,
                            color = color.value,
                            painLevel = painLevel.intValue,
                            urgency = urgency.value,
                            notes = notes.value,
                            timezone = timezone.value,
                            recordedAt = ts,
                        )
                    }
                }
            if (result.isSuccess) {
                // onSaved runs before onDismiss, so the caller can refresh its data before the
                // sheet closes.
                onSaved()
                onDismiss()
            }
            // On failure the exception is turned into user-facing text; on success exceptionOrNull
            // is null and nothing changes.
            result.exceptionOrNull()?.let { errorMessage.value = it.toDisplayMessage() }
            // This is reached on both success and failure, after the callbacks, so the saving flag
            // never stays stuck on.
            isSaving.value = false
        }
    }
}
