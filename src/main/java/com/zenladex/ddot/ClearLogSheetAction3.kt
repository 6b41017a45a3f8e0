/*
 * Clears the shared active log sheet state to null, which closes any open sheet.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

class ClearLogSheetAction3(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
    }
}
