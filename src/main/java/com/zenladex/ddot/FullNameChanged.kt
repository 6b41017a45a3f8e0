/*
 * Writes each new input value into a shared full-name text state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class FullNameChanged(
    private val fullName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        fullName.value = value
    }
}
