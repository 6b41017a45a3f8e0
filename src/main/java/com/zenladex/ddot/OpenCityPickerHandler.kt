/*
 * Sets the shared showCityPicker flag to true and never sets it back to false.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class OpenCityPickerHandler(
    val showCityPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
    showCityPicker.value = true
    }
}
