/*
 * Acts as a no-argument function that adds one to a Compose integer state on each call.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshKey(
    private val refreshKeyDelegate: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val current = refreshKeyDelegate.intValue
        // Past Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which is still a changed value.
        refreshKeyDelegate.intValue = current + 1
    }
}
