package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class HeightInputCallback(
    private val height: MutableState<String>,
) : (String) -> Unit {
    // Keeps only digits and the decimal point.
    override fun invoke(value: String) {
        // Example: "17a5.5 cm" becomes "175.5"; signs and commas are removed.
        height.value = value.filter { it.isDigit() || it == '.' }
    }
}
