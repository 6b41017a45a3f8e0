/*
 * Callback that copies each Boolean it is given into the shared availability state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class IsAvailableChange(
    private val isAvailable: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isAvailable.value = value
    }
}
