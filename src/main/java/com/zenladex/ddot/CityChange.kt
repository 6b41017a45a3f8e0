/*
 * Callback that stores each city string it receives into the shared city state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class CityChange(
    private val city: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        city.value = value
    }
}
