/*
 * Increments a shared integer key on each call, so anything keyed on that value sees a change.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class RecoveryLogsRefreshAction(
    private val refreshKeyState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refreshKeyState.intValue = refreshKeyState.intValue + 1
    }
}
