/*
 * Stores each received integer into the held int state as given, with no range check.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

private class PainLevelChanged(private val painLevelDelegate: MutableIntState) : (Int) -> Unit {
    override fun invoke(it: Int) {
        painLevelDelegate.intValue = it
    }
}
