/*
 * Click handler that sets the shared showBecomeDonor flag to true each time it runs.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ShowBecomeDonorAction(
    private val showBecomeDonor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBecomeDonor.value = true
    }
}
