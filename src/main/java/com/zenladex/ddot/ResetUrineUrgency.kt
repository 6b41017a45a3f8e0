/*
 * Clears the urgency state back to an empty string when invoked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ResetUrineUrgency(
    private val urgency: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        urgency.value = ""
    }
}
