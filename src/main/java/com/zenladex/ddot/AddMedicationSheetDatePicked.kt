/*
 * Date-picker callback that overwrites startCal with the picked Calendar, which recomposes readers
 * of that state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AddMedicationSheetDatePicked(
    private val startCal: MutableState<java.util.Calendar>,
) : (java.util.Calendar) -> Unit {
    override fun invoke(picked: java.util.Calendar) {
        startCal.value = picked
    }
}
