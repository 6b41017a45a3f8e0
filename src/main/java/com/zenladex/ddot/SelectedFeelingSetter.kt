/*
 * Wraps a string state as a callable that stores each value it receives as the selected feeling.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class SelectedFeelingSetter(private val selectedFeelingState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        selectedFeelingState.value = value
    }
}
