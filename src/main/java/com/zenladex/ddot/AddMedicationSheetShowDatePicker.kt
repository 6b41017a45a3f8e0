/*
 * Click handler that calls showMedicationDatePicker with startCal's current value and null. It
 * passes AddMedicationSheetDatePicked as the callback that writes the chosen date back into
 * startCal.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AddMedicationSheetShowDatePicker(
    private val context: Context,
    private val startCal: MutableState<java.util.Calendar>,
) : () -> Unit {
    override fun invoke() {
        showMedicationDatePicker(
            context,
            startCal.value,
            null,
            AddMedicationSheetDatePicked(startCal),
        )
    }
}
