/*
 * Callback that writes each Boolean it receives into the shared consent state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class AcceptedConsentChange(
    private val acceptedConsent: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        acceptedConsent.value = value
    }
}
