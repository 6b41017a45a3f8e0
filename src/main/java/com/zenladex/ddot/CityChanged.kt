/*
 * Writes each new input value into a shared city text state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class CityChanged(
    private val city: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        city.value = value
    }
}
