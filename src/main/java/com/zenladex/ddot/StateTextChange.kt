/*
 * Callback that stores each string it receives into the shared stateText value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class StateTextChange(
    private val stateText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        stateText.value = value
    }
}
