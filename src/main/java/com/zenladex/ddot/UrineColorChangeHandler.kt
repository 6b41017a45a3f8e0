/*
 * Forwards each new color string into the color state unchanged.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class UrineColorChangeHandler(
    private val color: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        color.value = value
    }
}
