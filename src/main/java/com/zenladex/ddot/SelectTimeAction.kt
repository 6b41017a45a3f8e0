/*
 * Click action that writes its fixed time index into the shared selected-time state holder.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class SelectTimeAction(
    private val index: Int,
    private val selectedTimeIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTimeIndex.intValue = index
    }
}
