/*
 * Click action that writes its fixed day index into the shared selected-day state holder.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class SelectDayAction(
    private val index: Int,
    private val selectedDayIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedDayIndex.intValue = index
    }
}
