/*
 * Closes the active log sheet, then adds one to the recovery refresh counter, so that anything
 * keyed on that counter sees a fresh value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshRecoveryAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                            private val recoveryRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        recoveryRefreshDelegate.intValue = recoveryRefreshDelegate.intValue + 1
    }
}
