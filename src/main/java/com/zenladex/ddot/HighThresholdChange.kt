/*
 * Keeps only the first three digits typed into the high threshold field, so "4a05x1" stores "405".
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class HighThresholdChange(private val highThresholdInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        highThresholdInput.value = it.filter { c -> c.isDigit() }.take(3)
    }
}
