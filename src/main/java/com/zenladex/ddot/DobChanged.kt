/*
 * Writes each new input value into a shared date-of-birth text state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class DobChanged(
    private val dob: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        dob.value = value
    }
}
