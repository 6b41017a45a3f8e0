/*
 * Closes the active log sheet and bumps the menstrual refresh counter, so that any reader of that
 * counter sees a new value, for example 0 becoming 1.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class RefreshMenstrualAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>,
                             private val menstrualRefreshDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
        menstrualRefreshDelegate.intValue = menstrualRefreshDelegate.intValue + 1
    }
}
