/*
 * Forwards each new urgency string into the urgency state unchanged.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class UrineUrgencyChangeHandler(
    private val urgency: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        urgency.value = value
    }
}
