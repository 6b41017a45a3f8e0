/*
 * Writes every string it receives straight into the held state, replacing the previous value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class ColorChanged(private val colorDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        colorDelegate.value = it
    }
}
