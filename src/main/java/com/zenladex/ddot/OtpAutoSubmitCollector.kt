/*
 * Auto-submits a six-digit code from a flow of (joined code, loading flag) pairs, keeping the last
 * code sent in shared state so that each complete code reaches onVerified only once.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

internal class OtpAutoSubmitCollector(
    private val otpFields: List<MutableState<String>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val onVerified: (String) -> Unit,
    private val lastSubmittedOtpState: MutableState<String?>,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (enteredOtp, isLoading) = value
        // An incomplete code allows the same code to be submitted again later
        if (enteredOtp.length < 6) {
            lastSubmittedOtpState.value = null
        }
        // Checks the fields themselves rather than enteredOtp, so every field must hold exactly
        // one digit.
        val allDigits =
            otpFields.all { field ->
                field.value.length == 1 && field.value.all { it.isDigit() }
            }
        // Recording the code before the callback means a repeated emission of the same code, such
        // as one after loading ends, does not call onVerified again.
        if (allDigits && !isLoading && enteredOtp != lastSubmittedOtpState.value) {
            lastSubmittedOtpState.value = enteredOtp
            keyboardController?.hide()
            onVerified(enteredOtp)
        }
    }
}
