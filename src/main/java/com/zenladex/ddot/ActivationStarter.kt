/*
 * Zero-argument callback that marks activation as started by setting the shared Compose state to
 * true, so any UI reading that state recomposes.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

private class ActivationStarter(
    private val isActivating: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isActivating.value = true
    }
}
