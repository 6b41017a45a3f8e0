/*
 * Closes the active log sheet, then increments the vitals counter so that code observing it can
 * react, for example going from 3 to 4.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class CloseLogSheetAndBumpVitals(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                           private val vitalsRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        vitalsRefreshDelegate.intValue = vitalsRefreshDelegate.intValue + 1
    }
}
