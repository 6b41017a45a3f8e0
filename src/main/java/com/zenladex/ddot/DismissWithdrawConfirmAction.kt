/*
 * Hides the withdraw confirmation by setting its visibility flag to false when invoked.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class DismissWithdrawConfirmAction(
    private val showWithdrawConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWithdrawConfirm.value = false
    }
}
