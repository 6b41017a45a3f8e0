/*
 * Dismisses the log sheet by nulling the shared state, then increments the sleep refresh counter
 * so that observers of it notice a change.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshSleepAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                         private val sleepRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        sleepRefreshDelegate.intValue = sleepRefreshDelegate.intValue + 1
    }
}
