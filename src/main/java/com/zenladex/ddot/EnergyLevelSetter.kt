/*
 * Adapts a MutableIntState into an (Int) -> Unit callback that overwrites its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class EnergyLevelSetter(private val energyLevel: MutableIntState) : (Int) -> Unit {
    override fun invoke(value: Int) {
        energyLevel.intValue = value
    }
}
