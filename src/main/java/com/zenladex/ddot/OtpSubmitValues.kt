/*
 * Joins the current field text on each call and pairs it with the loading flag, which is fixed
 * when the object is constructed.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class OtpSubmitValues(
    private val otpFields: List<MutableState<String>>,
    private val isLoading: Boolean,
) : () -> Pair<String, Boolean> {
    override fun invoke(): Pair<String, Boolean> =
        otpFields.joinToString(separator = "") { it.value } to isLoading
}
