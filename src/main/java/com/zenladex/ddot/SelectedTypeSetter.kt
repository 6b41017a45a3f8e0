/*
 * Wraps a string state as a callable that stores each value passed to it.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class SelectedTypeSetter(private val selectedTypeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        selectedTypeState.value = value
    }
}
