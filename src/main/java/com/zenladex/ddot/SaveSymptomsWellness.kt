/*
 * Validates a symptoms entry held in Compose state and submits it inside a coroutine. It sets
 * isSaving around the repository call and reports any failure through errorMessage. On success it
 * runs onSaved before onDismiss.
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

internal class SaveSymptomsWellness(
    private val scope: CoroutineScope,
    private val context: Context,
    private val symptomSeverity: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val healthRepository: HealthRepository,
    private val headache: MutableState<Boolean>,
    private val fatigue: MutableState<Boolean>,
    private val recordedAt: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val severity = symptomSeverity.intValue
            // Severity is only accepted on a 0..10 scale
            if (severity !in 0..10) {
                // A severity of 11, say, sets this message and returns before isSaving is touched,
                // so no request is sent.
                errorMessage.value = context.getString(R.string.wellness_symptoms_error_severity)
                return@launch
            }
            isSaving.value = true
            errorMessage.value = null
            runCatching {
                // recordedAt is sent as the Date its Calendar currently holds.
                healthRepository.createSymptomsWellness(
                    headache.value,
                    fatigue.value,
                    severity,
                    recordedAt.value.time,
                )
            }.onSuccess {
                onSaved()
                onDismiss()
            }.onFailure { error ->
                errorMessage.value = error.toDisplayMessage()
            }
            // Runs after either branch, because runCatching turns a thrown error into a failure
            // result.
            isSaving.value = false
        }
    }
}
