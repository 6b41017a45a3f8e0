/*
 * Increments a shared integer state by one on each call, so anything that reads this key sees a
 * new value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class RefreshSymptomsAction(
    private val refreshKeyState: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        refreshKeyState.intValue = refreshKeyState.intValue + 1
    }

}
