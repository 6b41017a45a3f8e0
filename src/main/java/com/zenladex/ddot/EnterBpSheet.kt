/*
 * Collects a blood-pressure reading, optionally prefilled from an existing record, and hands
 * saving to SaveBpAction. The three text fields, the date, the saving flag and the error message
 * are state objects created here and passed by reference. SaveBpAction and the entry content
 * therefore write to the same values the sheet reads. LogEntrySheet draws the frame and its
 * buttons, and the body holds the metric fields and the date card.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.BpRecord
import java.util.Calendar

@Composable
fun EnterBpScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    // onSaved is left at its no-op default; closing the screen pops the navigation back stack.
    EnterBpSheet(onDismiss = { navController.popBackStack() }, modifier = modifier)
}

/**
 * Records a blood-pressure reading. A prefill record fills the fields and the date; saving always
 * creates a new reading.
 */
@Composable
fun EnterBpSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    embeddedInModal: Boolean = false,
    modifier: Modifier = Modifier,
    prefillRecord: BpRecord? = null
) {
    val context = LocalContext.current
    // Keyed on the context, so the repository is fetched again only if the context changes.
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val systolic = remember { mutableStateOf("") }
    val diastolic = remember { mutableStateOf("") }
    val pulse = remember { mutableStateOf("") }
    // Starts at the current time; only a prefill with a parseable recordedAt replaces it.
    val selectedDate = remember { mutableStateOf(Calendar.getInstance()) }
    val systolicFocusRequester = remember { FocusRequester() }
    val diastolicFocusRequester = remember { FocusRequester() }
    val pulseFocusRequester = remember { FocusRequester() }

    // Runs again only when the prefill id changes, so a recomposition with the same record does
    // not overwrite what the user typed. A null prefill leaves the fields empty.
    LaunchedEffect(prefillRecord?.id) {
        val record = prefillRecord ?: return@LaunchedEffect
        systolic.value = record.systolic.toString()
        diastolic.value = record.diastolic.toString()
        pulse.value = record.pulse.toString()
        AppDateTime.parseApiUtc(record.recordedAt)?.let { parsed ->
            selectedDate.value = Calendar.getInstance().apply { time = parsed }
        }
    }
    // The mutable states are remembered objects that keep their identity, so only the repository
    // and the two callbacks need to be keys.
    val onSave = remember(repository, onSaved, onDismiss) {
        SaveBpAction(scope, isSaving, errorMessage, repository, systolic, diastolic, pulse, selectedDate, onSaved, onDismiss)
    }

    LogEntrySheet(
        title = stringResource(R.string.wellness_bp_title),
        onCancel = onDismiss,
        isSaving = isSaving.value,
        errorMessage = errorMessage.value,
        onSave = onSave,
        embeddedInModal = embeddedInModal,
        modifier = modifier,
    ) {
        EnterBpSheetMetricsContent(
            systolicFocusRequester,
            diastolicFocusRequester,
            pulseFocusRequester,
            systolic,
            diastolic,
            pulse
        )
        Spacer(modifier = Modifier.height(16.dp))
        // The date picker will not open while a save is running.
        BmiDateInputCard(
            title = stringResource(R.string.wellness_date),
            dateText = formatEntryDateTime(selectedDate.value),
            onClick = { if (!isSaving.value) showDateTimePicker(context) { selectedDate.value = it } }
        )
    }
}
