package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

@Suppress("ktlint:standard:function-naming")
internal class IncrementRefreshKeyAction(
    val refreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Every call yields a new value, even when it wraps past Int.MAX_VALUE, so anything keyed
        // on it reruns.
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
