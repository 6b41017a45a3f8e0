/*
 * Each call adds one to a shared integer refresh key, so anything reading it sees a new value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class IncrementRefreshKeyAction(
    private val refreshKeyDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshKeyDelegate.intValue += 1
    }
}
