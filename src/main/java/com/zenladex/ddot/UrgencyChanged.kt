/*
 * Writes each received string into the held state, overwriting the previous value with no
 * validation.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class UrgencyChanged(private val urgencyDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        urgencyDelegate.value = it
    }
}
