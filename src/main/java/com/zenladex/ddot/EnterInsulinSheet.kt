/*
 * Builds the form that records an insulin dose or edits and deletes an existing log. It has name
 * suggestions, dose, injection type, time and remarks. Each field is a remembered MutableState.
 * When a log is given, a LaunchedEffect fills these states from it, and InsulinSaveAction reads
 * them on Save. In edit mode, a delete button calls the repository directly, then onSaved and
 * onDismiss. The smaller composables lower in the file show chips and stepper buttons. They take
 * an enabled flag so that input is locked while isSaving is true.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.InsulinLog
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * This is the full-strength stepper colour. At 35% alpha it marks a disabled stepper.
 */
private val InsulinChipBlue = Color(0xFF0A6BA3)

/** Common insulin names offered under the name field. */
internal val InsulinNameSuggestions = listOf(
    "Humalog", "NovoRapid", "Apidra", "Actrapid", "Lantus", "Levemir", "Tresiba", "Toujeo", "Mixtard",
)

/** The injection types of the type grid, as the API names them. */
private val InsulinInjectionTypes = listOf(
    "RAPID_ACTING", "SHORT_ACTING", "INTERMEDIATE_ACTING", "LONG_ACTING",
    "ULTRA_LONG_ACTING", "PREMIXED", "RAPID_ACTING_INHALED",
)

/**
 * Records an insulin dose, or edits the given log. In edit mode the fields start from the log and
 * the log can be deleted; both a save and a delete run onSaved, then onDismiss. Nothing is shown
 * while showSheet is false.
 */
@Composable
fun EnterInsulinSheet(
    showSheet: Boolean,
    log: InsulinLog? = null,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onSaved: () -> Unit = EmptyInsulinAction,
) {
    // Returning before any remember call means that, while the sheet is hidden, its remembered
    // field states leave composition. The fields start fresh when it is shown again.
    if (!showSheet) return
    val context = LocalContext.current
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val insulinName = remember { mutableStateOf("") }
    val doseUnits = remember { mutableStateOf("") }
    val injectionType = remember { mutableStateOf(InsulinInjectionTypes.first()) }
    val remarks = remember { mutableStateOf("") }
    val injectedAt = remember { mutableStateOf(Calendar.getInstance()) }

    // Keyed on the log id, so the fields are refilled only when a different log is passed. If the
    // injection time fails to parse, the time stays at the moment the sheet opened.
    LaunchedEffect(log?.id) {
        val record = log ?: return@LaunchedEffect
        insulinName.value = record.name.orEmpty()
        doseUnits.value = record.doseUnits.toString()
        // The type is copied unchanged. The grid matches it ignoring case, so a value outside
        // InsulinInjectionTypes highlights no chip.
        injectionType.value = record.injectionType
        remarks.value = record.remarks.orEmpty()
        AppDateTime.parseApiUtc(record.injectedAt)?.let { parsed ->
            injectedAt.value = Calendar.getInstance().apply { time = parsed }
        }
    }
    // The action holds the state holders themselves, so one instance sees the current field
    // values. It is rebuilt only when the log, repository or callbacks change.
    val onSave = remember(log, repository, onSaved, onDismiss) {
        InsulinSaveAction(
            scope, context, insulinName, errorMessage, doseUnits, isSaving, log, repository,
            injectionType, remarks, injectedAt, onSaved, onDismiss,
        )
    }

    // Unlike the exercise sheet, this sheet always passes embeddedInModal = true.
    LogEntrySheet(
        title = stringResource(R.string.add_item_insulin_title),
        onCancel = onDismiss,
        isSaving = isSaving.value,
        errorMessage = errorMessage.value,
        onSave = onSave,
        embeddedInModal = true,
        modifier = modifier,
        isEditing = log != null,
    ) {
        EnterInsulinSheetFields(insulinName, isSaving)
        Spacer(Modifier.height(16.dp))
        EnterInsulinDoseCard(isSaving, doseUnits)
        Spacer(Modifier.height(16.dp))
        EnterInsulinInjectionTypeCard(injectionType, isSaving)
        Spacer(Modifier.height(16.dp))
        // The click handler is remembered with no keys, so one instance lasts as long as the
        // sheet. It can do this because it receives state holders rather than values.
        BmiDateInputCard(
            title = stringResource(R.string.wellness_date),
            dateText = formatEntryDateTime(injectedAt.value),
            onClick = remember { InsulinSheetDateTimeClick(context, isSaving, injectedAt) },
        )
        Spacer(Modifier.height(16.dp))
        InsulinRemarksField(remarks)
        // The delete button exists only in edit mode, where there is a log id to delete.
        if (log != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(
                onClick = {
                    scope.launch {
                        // Raising isSaving first disables this button and the shared form controls
                        // while the delete runs, which blocks a second tap.
                        isSaving.value = true
                        errorMessage.value = null
                        // Any exception from the delete is turned into an error message instead of
                        // escaping the coroutine.
                        runCatching { repository.deleteInsulinLog(log.id) }
                            .onSuccess {
                                onSaved()
                                onDismiss()
                            }
                            .onFailure { errorMessage.value = context.insulinErrorSave() }
                        // The flag is cleared after success and after failure alike, so the form
                        // never stays locked.
                        isSaving.value = false
                    }
                },
                enabled = !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.insulin_delete), color = Color(0xFFD13B2C), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Tapping a name replaces the field's text; the chip matching it is highlighted. */
@Composable
internal fun InsulinNameSuggestionChips(
    suggestions: List<String>,
    selectedName: String,
    enabled: Boolean,
    onSuggestionClick: (String) -> Unit,
) {
    // The typed name is trimmed and compared ignoring case, so " lantus " highlights "Lantus".
    LogChoiceChips(suggestions, { it }, { it.equals(selectedName.trim(), ignoreCase = true) }, enabled, onSuggestionClick)
}

/** Dose presets; the chip equal to the typed dose is highlighted. */
@Composable
internal fun InsulinSuggestionChips(
    suggestions: List<Int>,
    selectedDose: Int?,
    enabled: Boolean,
    onSelected: (Int) -> Unit,
) {
    val unit = stringResource(R.string.insulin_unit_u)
    // A null dose, such as from an empty or non-numeric field, highlights no chip.
    LogChoiceChips(suggestions, { "$it $unit" }, { it == selectedDose }, enabled, onSelected)
}

/** The injection types as chips; a tap passes the type's API value. */
@Composable
internal fun InsulinTypeGrid(
    selectedInjectionType: String,
    onInjectionTypeChanged: (String) -> Unit,
    enabled: Boolean,
) {
    // Chips show localized labels but hand the API name, such as "LONG_ACTING", to the callback.
    LogChoiceChips(
        options = InsulinInjectionTypes,
        label = { localizeInsulinInjectionTypeChip(it) },
        isSelected = { it.equals(selectedInjectionType, ignoreCase = true) },
        enabled = enabled,
        onSelect = { onInjectionTypeChanged(it) },
        onClickFor = { InsulinTypeSelectAction(onInjectionTypeChanged, it) },
    )
}

/** A round minus or plus button beside the dose field. */
@Composable
internal fun StepperButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // The 44 dp circle dims to 35% alpha and ignores clicks when it is disabled.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (enabled) InsulinChipBlue else InsulinChipBlue.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = Color.White)
    }
}
