package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("LongParameterList")
internal class SaveBpAction(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val healthRepository: HealthRepository,
    private val systolic: MutableState<String>,
    private val diastolic: MutableState<String>,
    private val pulse: MutableState<String>,
    private val selectedDate: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isSaving.value = true
            errorMessage.value = null
            // Blank or non-numeric input turns into 0 and is still sent. For example, "abc"
            // becomes 0.
            val systolicValue = systolic.value.toIntOrNull() ?: 0
            val diastolicValue = diastolic.value.toIntOrNull() ?: 0
            val pulseValue = pulse.value.toIntOrNull() ?: 0
            val measuredAt = selectedDate.value.time
            // Catches a failed createBp so the error can be shown.
            val outcome = runCatching {
                healthRepository.createBp(
                    systolicValue,
                    diastolicValue,
                    pulseValue,
                    measuredAt
                )
            }
            // onSaved runs before onDismiss, and the sheet closes only on success.
            if (outcome.isSuccess) {
                onSaved()
                onDismiss()
            }
            outcome.exceptionOrNull()?.let { error ->
                errorMessage.value = error.toDisplayMessage()
            }
            // Cleared after both success and failure.
            isSaving.value = false
        }
    }
}
