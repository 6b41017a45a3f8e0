/*
 * Closes whatever log sheet is open by setting the shared sheet state to null.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

class ClearLogSheetAction(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
    }
}
