/*
 * Adapts an integer state into a callback that writes each received pain level.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class PainLevelChange(
    private val painLevel: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        painLevel.intValue = value
    }
}
