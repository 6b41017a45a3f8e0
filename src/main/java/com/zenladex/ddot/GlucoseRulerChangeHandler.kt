/*
 * Handles ruler moves by always forwarding the new value and then syncing the text field to it.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class GlucoseRulerChangeHandler(
    private val onValueChange: (Int) -> Unit,
    private val inputFocusedState: MutableState<Boolean>,
    private val inputValueState: MutableState<TextFieldValue>
) : (Int) -> Unit {
    override fun invoke(newValue: Int) {
        onValueChange(newValue)
        // While the user is focused in the field and it already shows this exact number, their
        // TextFieldValue is kept so the caret and selection are not reset.
        if (inputFocusedState.value &&
            inputValueState.value.text == newValue.toString()
        ) {
            return
        }
        val normalizedText = newValue.toString()
        // Otherwise the text is replaced by the number, with the caret placed at the end.
        inputValueState.value = TextFieldValue(
            text = normalizedText,
            selection = TextRange(normalizedText.length)
        )
    }
}
