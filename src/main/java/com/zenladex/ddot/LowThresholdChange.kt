/*
 * Keeps only the first three digits typed into the low threshold field, so "7b8c99" stores "789".
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class LowThresholdChange(private val lowThresholdInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        lowThresholdInput.value = it.filter { c -> c.isDigit() }.take(3)
    }
}
