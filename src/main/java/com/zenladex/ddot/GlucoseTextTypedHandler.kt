/*
 * Filters edits to the glucose text field, accepting only digit-only text.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class GlucoseTextTypedHandler(
    private val onValueChange: (Int) -> Unit,
    private val inputValueState: MutableState<TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(typed: TextFieldValue) {
        // An edit containing any non-digit is dropped, so the field keeps its previous text. Empty
        // text passes and is shown.
        if (typed.text.all(Char::isDigit)) {
            inputValueState.value = typed
            // Only values from 20 to 600 are reported. Out-of-range or overflowing digits stay
            // visible until blur commits them.
            typed.text.toIntOrNull()
                ?.takeIf { candidate ->
                    candidate in 20..600
                }
                ?.let(onValueChange)
        }
    }
}
