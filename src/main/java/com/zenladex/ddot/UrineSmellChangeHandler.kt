/*
 * Forwards each new smell string into the smell state unchanged.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class UrineSmellChangeHandler(
    private val smell: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        smell.value = value
    }
}
