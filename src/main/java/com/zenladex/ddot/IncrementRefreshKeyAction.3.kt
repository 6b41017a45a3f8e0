package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementRefreshKeyAction(
    private val refreshKey: MutableIntState,
) : () -> Unit {
        /**
         * Every call changes the value. Past Int.MAX_VALUE it wraps, which is still a change.
         */
        override fun invoke() {
            refreshKey.intValue += 1
        }
    }
