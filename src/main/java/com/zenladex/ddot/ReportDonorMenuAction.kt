/*
 * Closes the donor menu by clearing its expanded flag, then runs the supplied report callback.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ReportDonorMenuAction(
    private val onReport: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onReport()
    }
}
