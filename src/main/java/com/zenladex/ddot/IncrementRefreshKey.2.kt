package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class IncrementRefreshKey(
    private val refreshKey: MutableIntState,
) : () -> Unit {
    /**
     * Any change in value counts. Past Int.MAX_VALUE the sum wraps to negative.
     */
    override fun invoke() {
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
