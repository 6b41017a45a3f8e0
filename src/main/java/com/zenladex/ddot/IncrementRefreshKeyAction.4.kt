package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshKeyAction(
    private val refreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Only the change matters; each call gives readers of the key a value different from the
        // last.
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
