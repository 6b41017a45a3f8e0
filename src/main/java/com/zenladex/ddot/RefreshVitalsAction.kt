/*
 * Nulls the active log sheet, then increments the vitals refresh counter, for example from 5 to 6,
 * so that its observers react.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshVitalsAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                          private val vitalsRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        vitalsRefreshDelegate.intValue = vitalsRefreshDelegate.intValue + 1
    }
}
