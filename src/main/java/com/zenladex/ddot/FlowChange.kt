/*
 * Adapts a string state into a one-argument callback that overwrites its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class FlowChange(
    private val flow: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        flow.value = it
    }
}
