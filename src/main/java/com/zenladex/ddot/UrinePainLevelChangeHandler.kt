/*
 * Writes each new pain level into painLevel with no range check.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class UrinePainLevelChangeHandler(
    private val painLevel: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        painLevel.intValue = value
    }
}
