/*
 * Resets the screen for a resend: it disables resending, restarts the countdown at 30, clears the
 * last submitted code and every field, focuses the first field, and only then calls onResend.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class OtpResendAction(
    private val otpFields: List<MutableState<String>>,
    private val focusRequesters: List<FocusRequester>,
    private val onResend: () -> Unit,
    private val canResendState: MutableState<Boolean>,
    private val countdownState: MutableState<Int>,
    private val lastSubmittedOtpState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        canResendState.value = false
        countdownState.value = 30
        // Clearing it lets the same code be auto-submitted again after resending.
        lastSubmittedOtpState.value = null
        otpFields.forEach { it.value = "" }
        focusRequesters[0].requestFocus()
        onResend()
    }
}
