/*
 * Lays out the stool wellness form inside a column. Each field reads its value from a state holder
 * supplied by the caller and writes user edits straight back into that holder, so the caller sees
 * every change without further wiring. The consistency, color and urgency choice grids and the
 * pain slider are disabled while isSaving is true. The notes area and timezone field receive no
 * enabled flag.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Form card body of the stool wellness sheet.
@Composable
internal fun ColumnScope.EnterStoolWellnessSheetFormContent(
    consistency: MutableState<String>,
    isSaving: MutableState<Boolean>,
    color: MutableState<String>,
    painLevel: MutableIntState,
    urgency: MutableState<String>,
    notes: MutableState<String>,
    timezone: MutableState<String>,
) {
    // Each callback is wrapped in remember, so the same lambda instance is passed on every
    // recomposition. It captures the state holder itself, so its writes always land in that
    // holder.
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_bowel_consistency),
        options = StoolConsistencyOptions,
        selectedValue = consistency.value,
        labelIsMono = true,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> consistency.value = value } },
    )
    Spacer(modifier = Modifier.height(20.dp))
    // The color and urgency grids set showIcons. The consistency grid leaves that to
    // StoolChoiceGrid's default.
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_bowel_pie_color),
        options = StoolColorOptions,
        selectedValue = color.value,
        showIcons = true,
        labelIsMono = true,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> color.value = value } },
    )
    Spacer(modifier = Modifier.height(20.dp))
    // The pain slider uses the primitive int state through intValue. The level it reports is
    // stored unchanged, with no range check at this level.
    StoolPainSliderSection(
        pain = painLevel.intValue,
        enabled = !isSaving.value,
        onChange = remember { { level: Int -> painLevel.intValue = level } },
    )
    Spacer(modifier = Modifier.height(20.dp))
    // Urgency is laid out in three columns. The other two grids rely on StoolChoiceGrid's default
    // column count.
    StoolChoiceGrid(
        title = stringResource(R.string.wellness_bowel_urgency_to_go),
        options = StoolUrgencyOptions,
        selectedValue = urgency.value,
        columns = 3,
        showIcons = true,
        labelIsMono = true,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> urgency.value = value } },
    )
    Spacer(modifier = Modifier.height(16.dp))
    PlainTextArea(
        label = stringResource(R.string.wellness_notes_optional),
        value = notes.value,
        onValueChange = remember { { value: String -> notes.value = value } },
    )
    Spacer(modifier = Modifier.height(12.dp))
    // The remembered FocusRequester keeps one instance across recompositions. ImeAction.Done suits
    // this last field, and the text keyboard allows non-numeric timezone input.
    MetricTextField(
        label = stringResource(R.string.wellness_timezone),
        value = timezone.value,
        onValueChange = remember { { value: String -> timezone.value = value } },
        suffix = "",
        keyboardType = KeyboardType.Text,
        imeAction = ImeAction.Done,
        focusRequester = remember { FocusRequester() },
    )
}
