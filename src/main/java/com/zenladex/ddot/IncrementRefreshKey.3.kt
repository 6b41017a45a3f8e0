package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Each call adds one, giving a new key value every time.
 */
private class IncrementRefreshKey(private val refreshKeyState: MutableIntState) : () -> Unit {
    override fun invoke() {
        val refreshKeyState = refreshKeyState
        var refreshKey by refreshKeyState
        refreshKey += 1
    }
}
