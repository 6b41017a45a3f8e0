/*
 * Renders the insulin dose input as a stepper row with a text field, then a label and preset dose
 * chips. Each control reads and writes the same caller-owned doseUnits string, so a step, an edit
 * or a chip tap updates one value that all of them show. While the caller's isSaving flag is true,
 * the buttons and chips are disabled.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.EnterInsulinDoseCard(
    isSavingState: MutableState<Boolean>,
    doseUnitsState: MutableState<String>,
) {
    val isSaving by isSavingState
    // Declared var so each assignment below writes back into the caller's MutableState and
    // triggers recomposition.
    var doseUnits by doseUnitsState

    // Stepper row: decrement, free-text dose entry (max 3 digits), increment (capped at 200)
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperButton(
            icon = Icons.Default.Remove,
            enabled = !isSaving && (doseUnits.toIntOrNull() ?: 0) > 0,
            onClick = {
                val numericValue = doseUnits.toIntOrNull() ?: 0
                doseUnits = maxOf(0, numericValue - 1).toString()
            },
        )

        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            MetricTextField(
                label = stringResource(R.string.insulin_dose_placeholder),
                value = doseUnits,
                onValueChange = { input ->
                    doseUnits = input.digitsOnly().take(3)
                },
                suffix = stringResource(R.string.insulin_unit_u),
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
                focusRequester = remember { FocusRequester() },
            )
        }

        StepperButton(
            icon = Icons.Default.Add,
            enabled = !isSaving,
            onClick = {
                val numericValue = doseUnits.toIntOrNull() ?: 0
                doseUnits = (numericValue + 1).coerceAtMost(200).toString()
            },
        )
    }

    Spacer(Modifier.height(12.dp))
    Text(stringResource(R.string.insulin_suggestions), color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    InsulinSuggestionChips(
        suggestions = listOf(4, 6, 8, 10, 12, 14, 16, 18, 20),
        selectedDose = doseUnits.toIntOrNull(),
        enabled = !isSaving,
        onSelected = { doseUnits = it.toString() },
    )
}
