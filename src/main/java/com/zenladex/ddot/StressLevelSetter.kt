/*
 * Adapts a MutableIntState into an (Int) -> Unit callback that sets the stress level.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class StressLevelSetter(private val stressLevel: MutableIntState) : (Int) -> Unit {
    override fun invoke(value: Int) {
        stressLevel.intValue = value
    }
}
