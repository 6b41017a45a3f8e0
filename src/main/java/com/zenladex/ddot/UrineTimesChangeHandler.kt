/*
 * Writes each new times count into the times state without validation.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class UrineTimesChangeHandler(
    private val times: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        times.intValue = value
    }
}
