/*
 * Builds the form that logs an exercise session or edits an existing one, with type and feeling
 * chips, duration, calories, time and notes. Each field lives in its own remembered MutableState.
 * When existingLog is given, a LaunchedEffect copies its values into those states. The same
 * holders go to ExerciseSaveAction, which reads them when Save is tapped. LogEntrySheet draws the
 * frame, its title, its Save and Cancel buttons, and any error.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.ExerciseLogRecord
import java.util.Calendar
import java.util.Locale

/** The sheet's exercise types, by the English keys that ExerciseSaveAction maps to API values. */
private val ExerciseTypeOptions = listOf("Walking", "Running", "Cycling", "Swimming", "Gym", "Yoga")

/** How-you-felt choices, by the emoji that ExerciseSaveAction maps; the first stands for TIRED. */
private val ExerciseFeelingOptions = listOf("😴", "😐", "🙂", "😄")

@Composable
fun EnterExerciseScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    // The full-screen route closes by popping the back stack, and it passes false so that
    // LogEntrySheet gets embeddedInModal = false.
    EnterExerciseSheet(
        onDismiss = { navController.popBackStack() },
        onSaved = EnterExerciseSheetNoOp,
        showCollapseHomeButton = false,
        modifier = modifier,
    )
}

/**
 * Records an exercise session, or edits existingLog. showCollapseHomeButton is set when the sheet
 * sits in a bottom sheet that the host collapses; the full screen draws its own backdrop.
 */
@Composable
fun EnterExerciseSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    showCollapseHomeButton: Boolean,
    modifier: Modifier = Modifier,
    existingLog: ExerciseLogRecord? = null,
) {
    val context = LocalContext.current
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val selectedType = remember { mutableStateOf(ExerciseTypeOptions.first()) }
    // Index 2 is the emoji that the edit mapping below reads as GOOD, so a new session starts
    // there.
    val selectedFeeling = remember { mutableStateOf(ExerciseFeelingOptions[2]) }
    val duration = remember { mutableStateOf("") }
    val calories = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // The time is taken at first composition. It is kept unless an edited log's time parses.
    val selectedTime = remember { mutableStateOf(Calendar.getInstance()) }

    // Keyed on the log id, so the copy runs again only when a different log is given. With no log
    // it returns at once and the defaults stay. The values appear after the first composition, not
    // in it.
    LaunchedEffect(existingLog?.id) {
        val record = existingLog ?: return@LaunchedEffect
        // For example, "gym_workout" uppercases to "GYM_WORKOUT" and becomes "Gym", and "running"
        // matches "Running" ignoring case. An unmatched type becomes "Other", which is not in
        // ExerciseTypeOptions, so no type chip is highlighted.
        selectedType.value = when (record.exerciseType.uppercase(Locale.US)) {
            "GYM_WORKOUT" -> "Gym"
            else -> ExerciseTypeOptions.firstOrNull { it.equals(record.exerciseType, ignoreCase = true) } ?: "Other"
        }
        // Any unlisted value, "TIRED" included, falls to the first emoji.
        selectedFeeling.value = when (record.howYouFelt.uppercase(Locale.US)) {
            "OKAY", "OK" -> ExerciseFeelingOptions[1]
            "GOOD" -> ExerciseFeelingOptions[2]
            "ENERGETIC" -> ExerciseFeelingOptions[3]
            else -> ExerciseFeelingOptions[0]
        }
        duration.value = record.durationMinutes.toString()
        // A null or zero calorie count leaves the field empty rather than showing "0".
        calories.value = record.caloriesBurned?.takeIf { it > 0 }?.toString().orEmpty()
        notes.value = record.notes.orEmpty()
        AppDateTime.parseApiUtc(record.loggedAt)?.let { parsed ->
            selectedTime.value = Calendar.getInstance().apply { time = parsed }
        }
    }
    // The action keeps references to the state holders, not their values, so one instance reads
    // whatever the fields hold when Save is tapped. It is rebuilt only when one of the four keys
    // changes.
    val onSave = remember(existingLog, repository, onSaved, onDismiss) {
        ExerciseSaveAction(
            scope, isSaving, errorMessage, selectedType, selectedFeeling, duration, context, existingLog,
            repository, calories, notes, selectedTime, onSaved, onDismiss,
        )
    }

    LogEntrySheet(
        title = stringResource(R.string.add_item_exercise_title),
        onCancel = onDismiss,
        isSaving = isSaving.value,
        errorMessage = errorMessage.value,
        onSave = onSave,
        embeddedInModal = showCollapseHomeButton,
        modifier = modifier,
        isEditing = existingLog != null,
    ) {
        // Labels are localized, but selection compares the English keys held in selectedType.
        LogChoiceChips(ExerciseTypeOptions, { localizeExerciseTypeLabel(it) }, { it == selectedType.value }, true, { selectedType.value = it })
        Spacer(Modifier.height(16.dp))
        DurationFormCard(duration)
        Spacer(Modifier.height(16.dp))
        CaloriesFormCard(calories)
        Spacer(Modifier.height(16.dp))
        LogChoiceChips(ExerciseFeelingOptions, { it }, { it == selectedFeeling.value }, true, { selectedFeeling.value = it })
        Spacer(Modifier.height(16.dp))
        // Only a new session takes a chosen time; TimePickerAction ignores taps while editing.
        BmiDateInputCard(
            title = stringResource(R.string.wellness_date),
            dateText = formatEntryDateTime(selectedTime.value),
            onClick = remember(existingLog) { TimePickerAction(existingLog, context, isSaving, selectedTime) },
        )
        Spacer(Modifier.height(16.dp))
        NotesFormCard(notes)
    }
}

/** Quick picks for the duration in minutes; the chip equal to the typed value is highlighted. */
@Composable
internal fun DurationPresetChips(presets: List<Int>, selectedDuration: String, onSelect: (String) -> Unit) {
    // Presets become strings so they can be compared with the typed text, for example "30"
    // highlights the 30 chip while "030" does not.
    LogChoiceChips(
        options = presets.map { it.toString() },
        label = { "$it ${stringResource(R.string.exercise_unit_min)}" },
        isSelected = { it == selectedDuration },
        enabled = true,
        onSelect = onSelect,
    )
}
