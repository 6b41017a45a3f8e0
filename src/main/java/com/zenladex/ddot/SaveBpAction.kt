/*
 * Saves a blood pressure reading in a coroutine on the given scope. It marks saving and clears any
 * old error, then parses the three text states as integers. If any value fails to parse, it shows
 * a fixed message and stops. Otherwise it sends the values with the selected moment to the
 * repository. On success it calls onSaved and then onDismiss. A thrown failure becomes the
 * displayed error instead. isSaving is reset on both the parse-failure path and the repository
 * path.
 */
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
            // The error is cleared first so a message from a previous attempt does not stay
            // visible during this one.
            errorMessage.value = null
            // Blank or non-numeric input is not sent. For example, "abc"
            // shows an error instead.
            val systolicValue = systolic.value.toIntOrNull()
            val diastolicValue = diastolic.value.toIntOrNull()
            val pulseValue = pulse.value.toIntOrNull()
            if (systolicValue == null || diastolicValue == null || pulseValue == null) {
                errorMessage.value = "Please enter valid numbers"
                isSaving.value = false
                return@launch
            }
            // The Calendar is read here, after validation, so any later picker change does not
            // affect this request.
            val measuredAt = selectedDate.value.time
            val outcome = runCatching {
                healthRepository.createBp(
                    systolicValue,
                    diastolicValue,
                    pulseValue,
                    measuredAt
                )
            }
            // onSaved always runs before onDismiss, and neither runs if createBp threw.
            if (outcome.isSuccess) {
                onSaved()
                onDismiss()
            }
            outcome.exceptionOrNull()?.let { error ->
                errorMessage.value = error.toDisplayMessage()
            }
            // Runs after either outcome, so the saving flag never stays set after a repository
            // call that returns or throws.
            isSaving.value = false
        }
    }
}
