/*
 * Checks and submits the menstrual wellness form on the given coroutine scope. Inputs are read
 * from the shared state holders when the coroutine runs. A blank flow or a pain level such as 11
 * sets a localized error and returns before isSaving is touched. Otherwise the entry goes to
 * HealthRepository with recordedAt converted to a Date. On success onSaved runs and then
 * onDismiss, and on failure the error is turned into a display message.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveMenstrualWellnessAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val flow: MutableState<String>,
    private val painLevel: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val healthRepository: HealthRepository,
    private val periodStarted: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Pain level must lie within 0..10
            if (flow.value.isBlank() || painLevel.intValue !in 0..10) {
                errorMessage.value = context.getString(R.string.wellness_menstrual_error_complete)
                return@launch
            }
            isSaving.value = true
            // Clears any earlier validation or save error before the request is sent.
            errorMessage.value = null
            runCatching {
                healthRepository.createMenstrualWellness(
                    periodStarted = periodStarted.value,
                    flow = flow.value,
                    painLevel = painLevel.intValue,
                    recordedAt = recordedAt.value.time,
                )
            }.onSuccess {
                onSaved()
                onDismiss()
            }.onFailure { error ->
                errorMessage.value = error.toDisplayMessage()
            }
            // Runs after both outcomes, so the form is enabled again even when saving fails.
            isSaving.value = false
        }
    }
}
