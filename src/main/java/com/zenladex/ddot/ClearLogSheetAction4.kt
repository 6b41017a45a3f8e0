/*
 * Resets the shared log sheet state to null so that no sheet stays open.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

class ClearLogSheetAction4(private val activeLogSheetDelegate: MutableState<WellnessLogSheet?>) : () -> Unit {
    override fun invoke() {
        activeLogSheetDelegate.value = null
    }
}
