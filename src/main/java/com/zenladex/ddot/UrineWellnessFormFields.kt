/*
 * Lays out the urine wellness inputs in a column: choice grids for color, smell and urgency, a
 * link to reset urgency, and sliders for times and pain. Each control reads one state holder and
 * writes back into it. Every control is disabled while isSaving is true. saveUrineWellness later
 * reads these same holders.
 */
package com.zenladex.ddot

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.UrineWellnessFormFields(
    color: MutableState<String>,
    isSaving: MutableState<Boolean>,
    smell: MutableState<String>,
    urgency: MutableState<String>,
    times: MutableIntState,
    painLevel: MutableIntState
) {
    // Each choice callback is remembered once, so the grid gets a stable lambda across
    // recompositions. The lambda captures the state holder rather than its value, so later
    // selections still update it.
    StoolChoiceGrid(
        title = stringResource(id = R.string.wellness_urine_pie_color),
        options = UrineColorOptions,
        selectedValue = color.value,
        wrapContent = true,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> color.value = value } })
    Spacer(modifier = Modifier.height(20.dp))
    StoolChoiceGrid(
        title = stringResource(id = R.string.wellness_urine_pie_smell),
        options = UrineSmellOptions,
        selectedValue = smell.value,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> smell.value = value } })
    Spacer(modifier = Modifier.height(20.dp))
    // Urgency may stay blank, because saveUrineWellness does not require it.
    StoolChoiceGrid(
        title = stringResource(id = R.string.wellness_urine_pie_urgency),
        options = StoolUrgencyOptions,
        selectedValue = urgency.value,
        columns = 3,
        wrapContent = true,
        enabled = !isSaving.value,
        onSelect = remember { { value: String -> urgency.value = value } })
    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = stringResource(id = R.string.wellness_urine_urgency_optional),
        color = Color(0xFF73737A),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium)
    // The reset link appears only once an urgency is picked. Tapping it sets urgency back to an
    // empty string, which hides the link again.
    if (urgency.value.isNotBlank()) {
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = stringResource(id = R.string.wellness_urine_clear_urgency),
            color = AccentBlue,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(
                enabled = !isSaving.value,
                onClick = remember { { urgency.value = "" } }))}
    Spacer(modifier = Modifier.height(20.dp))
    // Times writes straight into the int state; saveUrineWellness rejects values below 1.
    UrineTimesSliderSection(
        times.intValue,
        !isSaving.value,
        remember { { value: Int -> times.intValue = value } })
    Spacer(modifier = Modifier.height(20.dp))
    // Pain level reuses the stool pain slider section and is saved as given, without validation.
    StoolPainSliderSection(
        painLevel.intValue,
        !isSaving.value,
        remember { { value: Int -> painLevel.intValue = value } })
}
