/*
 * Writes each date the caller picks into the wrapped Compose state that holds the selected date.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

import java.util.Calendar

internal class SelectedDateCallback(
    private val selectedDate: MutableState<Calendar>,
) : (Calendar) -> Unit {
    override fun invoke(value: Calendar) {
        selectedDate.value = value
    }
}
