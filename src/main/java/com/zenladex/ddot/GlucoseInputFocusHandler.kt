/*
 * Acts as the onFocusChanged callback of the glucose text field, recording focus and committing
 * the text when focus leaves.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// On focus loss, clamps the typed value and normalizes the field text.
internal class GlucoseInputFocusHandler(
    private val value: Int,
    private val onValueChange: (Int) -> Unit,
    private val inputFocusedState: MutableState<Boolean>,
    private val inputValueState: MutableState<TextFieldValue>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Focus is stored before committing, so GlucoseRulerChangeHandler sees the field as
        // unfocused from here on.
        inputFocusedState.value = state.isFocused
        if (!state.isFocused) {
            // "650" gives 600 and "15" gives 20. Empty or unparsable text, such as a digit string
            // too long for Int, falls back to the current value.
            val committedValue = inputValueState.value
                .text
                .toIntOrNull()
                ?.coerceIn(
                    minimumValue = 20,
                    maximumValue = 600
                )
                ?: value
            // Reports only a real change, so blurring on an untouched field fires no callback.
            if (committedValue != value) {
                onValueChange(committedValue)
            }
            val normalizedText = committedValue.toString()
            // For example, "0120" commits 120 and is rewritten to "120" with the caret at the end.
            // Text that is already canonical is left as is.
            if (inputValueState.value.text != normalizedText) {
                inputValueState.value = TextFieldValue(
                    text = normalizedText,
                    selection = TextRange(normalizedText.length)
                )
            }
        }
    }
}
