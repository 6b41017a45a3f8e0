/*
 * Clears the active log sheet and increments the urine refresh counter, so that code reading it
 * sees each completed log as a new value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshUrineAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                         private val urineRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        urineRefreshDelegate.intValue = urineRefreshDelegate.intValue + 1
    }
}
