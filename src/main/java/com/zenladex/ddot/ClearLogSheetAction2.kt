/*
 * Dismisses the active log sheet by writing null into the shared sheet state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

class ClearLogSheetAction2(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
    }
}
