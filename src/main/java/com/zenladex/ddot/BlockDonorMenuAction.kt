/*
 * Closes the donor menu by clearing its expanded flag, then runs the supplied block callback.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class BlockDonorMenuAction(
    private val onBlock: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onBlock()
    }
}
