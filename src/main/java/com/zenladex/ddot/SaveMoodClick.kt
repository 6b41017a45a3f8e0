/*
 * Save action for the mood form. It reads the mood, cravings, stress, energy and time states,
 * checks the two text choices, and sends one record through the repository on a coroutine.
 * isSaving is raised for the call and lowered afterward, and the form's controls read it to
 * disable themselves. errorMessage receives either a validation message or the failure message.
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

internal class SaveMoodClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val mood: MutableState<String>,
    private val cravings: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val healthRepository: HealthRepository,
    private val stressLevel: MutableIntState,
    private val energyLevel: MutableIntState,
    private val recordedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val selectedMood = mood.value
            val selectedCravings = cravings.value
            // Both choices must be picked. Blank ones stop here with a message, and isSaving stays
            // false.
            if (selectedMood.isBlank() || selectedCravings.isBlank()) {
                errorMessage.value = context.getString(R.string.wellness_mood_error_complete)
                return@launch
            }

            isSaving.value = true
            errorMessage.value = null
            runCatching {
                healthRepository.createMoodWellness(
                    mood = selectedMood,
                    stressLevel = stressLevel.intValue,
                    energyLevel = energyLevel.intValue,
                    cravings = selectedCravings,
                    recordedAt = recordedAt.value.time,
                )
            }.onSuccess {
                // On success the saved callback runs before the dismiss callback.
                onSaved()
                onDismiss()
            }.onFailure { throwable ->
                errorMessage.value = throwable.toDisplayMessage()
            }
            // Reached after either outcome, so the form is re-enabled even when the save fails.
            isSaving.value = false
        }
    }
}
