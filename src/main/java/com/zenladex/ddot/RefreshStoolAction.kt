/*
 * Closes the active log sheet, then bumps the stool refresh counter.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshStoolAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                         private val stoolRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        // At Int.MAX_VALUE the increment wraps to Int.MIN_VALUE, which is still a change.
        stoolRefreshDelegate.intValue = stoolRefreshDelegate.intValue + 1
    }
}
