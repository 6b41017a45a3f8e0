/*
 * Writes each received string into the held state, overwriting the previous value with no checks.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class ConsistencyChanged(private val consistencyDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        consistencyDelegate.value = it
    }
}
