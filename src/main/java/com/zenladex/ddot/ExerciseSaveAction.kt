/*
 * Saves an exercise log from the sheet's state when invoked as a callback. It launches a coroutine
 * in the given scope, raises isSaving and clears any old error, maps the chosen type label and
 * mood emoji to API values, then updates the existing record or creates a new one through the
 * repository. On success it calls onSaved and then onDismiss; on failure it puts the error's
 * display message into errorMessage. isSaving is lowered at the end of either path.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.ExerciseLogRecord
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExerciseSaveAction(
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val selectedType: MutableState<String>,
    private val selectedFeeling: MutableState<String>,
    private val duration: MutableState<String>,
    private val context: android.content.Context,
    private val existingRecord: ExerciseLogRecord?,
    private val repository: com.zenladex.ddot.api.HealthRepository,
    private val calories: MutableState<String>,
    private val notes: MutableState<String>,
    private val selectedTime: MutableState<Calendar>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            isSaving.value = true
            errorMessage.value = null

            // Labels not listed here become OTHER; Gym is sent as GYM_WORKOUT.
            val exerciseType = when (selectedType.value) {
                "Running" -> "RUNNING"
                "Walking" -> "WALKING"
                "Cycling" -> "CYCLING"
                "Swimming" -> "SWIMMING"
                "Yoga" -> "YOGA"
                "Gym" -> "GYM_WORKOUT"
                else -> "OTHER"
            }

            // Mood emoji to the feeling value the API expects
            val feeling = when (selectedFeeling.value) {
                "😐" -> "OKAY"
                "🙂" -> "GOOD"
                "😄" -> "ENERGETIC"
                else -> "TIRED"
            }

            // Non-integer text becomes 0, e.g. "45" gives 45 but "4.5" or "" gives 0, which then
            // fails the check below.
            val durationFloat = duration.value.toIntOrNull() ?: 0
            // runCatching turns both the validation throw and any repository exception into a
            // failed Result, so one error path handles them.
            val result = kotlin.runCatching {
                if (durationFloat < 1) {
                    throw IllegalStateException(context.exerciseErrorDuration())
                }
                // Blank or invalid calories are sent as 0 rather than rejected.
                val caloriesBurned = calories.value.toIntOrNull() ?: 0

                // An update reuses the record's id and sends no time; only a new entry gets
                // loggedAt from selectedTime.
                if (existingRecord != null) {
                    repository.updateExercise(
                        logId = existingRecord.id,
                        exerciseType = exerciseType,
                        durationMinutes = durationFloat,
                        caloriesBurned = caloriesBurned,
                        howYouFelt = feeling,
                        notes = notes.value
                    )
                } else {
                    repository.createExercise(
                        exerciseType = exerciseType,
                        durationMinutes = durationFloat,
                        caloriesBurned = caloriesBurned,
                        howYouFelt = feeling,
                        notes = notes.value,
                        loggedAt = selectedTime.value.time
                    )
                }
            }

            if (result.isSuccess) {
                onSaved()
                onDismiss()
            }
            result.onFailure { errorMessage.value = it.toDisplayMessage() }

            // Reached after either outcome, so the saving flag is cleared even when the save
            // fails.
            isSaving.value = false
        }
    }
}
