/*
 * Renders the systolic, diastolic and pulse inputs as numeric fields, 12dp apart, and writes each
 * edit straight back into the caller's MutableState. Focus runs down the fields in order. The
 * systolic field asks for focus on first composition. Its Next action moves focus to diastolic,
 * whose Next moves it to pulse. The caller owns the states and focus requesters and must attach
 * nothing else to them.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.EnterBpSheetMetricsContent(
    systolicFocusRequester: FocusRequester,
    diastolicFocusRequester: FocusRequester,
    pulseFocusRequester: FocusRequester,
    systolic: MutableState<String>,
    diastolic: MutableState<String>,
    pulse: MutableState<String>
) {
    MetricTextField(
        label = stringResource(R.string.wellness_bp_placeholder_sys),
        value = systolic.value,
        onValueChange = remember { { value: String -> systolic.value = value } },
        suffix = stringResource(R.string.wellness_unit_mmhg),
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Next,
        focusRequester = systolicFocusRequester,
        requestFocus = true,
        onNext = remember { { diastolicFocusRequester.requestFocus() } }
    )
    Spacer(modifier = Modifier.height(12.dp))
    MetricTextField(
        label = stringResource(R.string.wellness_bp_placeholder_dia),
        value = diastolic.value,
        onValueChange = remember { { value: String -> diastolic.value = value } },
        suffix = stringResource(R.string.wellness_unit_mmhg),
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Next,
        focusRequester = diastolicFocusRequester,
        onNext = remember { { pulseFocusRequester.requestFocus() } }
    )
    Spacer(modifier = Modifier.height(12.dp))
    // The last field uses Done and has no onNext, so the focus chain stops here.
    MetricTextField(
        label = stringResource(R.string.wellness_bp_placeholder_pulse),
        value = pulse.value,
        onValueChange = remember { { value: String -> pulse.value = value } },
        suffix = stringResource(R.string.wellness_unit_bpm),
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Done,
        focusRequester = pulseFocusRequester
    )
}
