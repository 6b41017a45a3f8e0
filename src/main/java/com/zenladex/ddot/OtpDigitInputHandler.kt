/*
 * Handles a value change for one of six code fields. It keeps only the digits, then clears
 * backwards on backspace, stores a single digit and moves focus forward, or spreads several digits
 * over this field and the later ones, writing to the shared field states and focus requesters by
 * index.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class OtpDigitInputHandler(
    private val state: MutableState<String>,
    private val index: Int,
    private val otpFields: List<MutableState<String>>,
    private val focusRequesters: List<FocusRequester>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        val previousValue = state.value
        // Non-digits are dropped, so a letter typed into a field clears it. A backspace in field 0
        // falls through to the next branch, which clears it without moving focus.
        val filtered = newValue.filter { it.isDigit() }
        when {
            // Backspace on a filled field also clears the previous one and moves focus back
            filtered.isEmpty() && previousValue.isNotEmpty() && index > 0 -> {
                state.value = ""
                otpFields[index - 1].value = ""
                focusRequesters[index - 1].requestFocus()
            }

            filtered.length <= 1 -> {
                state.value = filtered
                if (filtered.isNotEmpty() && index < 5) {
                    focusRequesters[index + 1].requestFocus()
                }
            }

            // Pasted text is spread over the following fields
            else -> {
                state.value = filtered.first().toString()
                var remaining = filtered.drop(1)
                // For example, pasting "123456" into field 0 puts 1 there and 2 to 6 into fields 1
                // to 5. Digits beyond field 5 are discarded.
                for (i in (index + 1) until 6) {
                    if (remaining.isEmpty()) {
                        break
                    }
                    otpFields[i].value = remaining.first().toString()
                    remaining = remaining.drop(1)
                    if (i < 5) {
                        focusRequesters[i + 1].requestFocus()
                    }
                }
            }
        }
    }
}
