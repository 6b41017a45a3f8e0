/*
 * Action that raises the withdraw-confirmation flag; it never lowers the flag itself.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class ShowWithdrawConfirmAction(
    private val showWithdrawConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showWithdrawConfirm.value = true
    }
}
