/*
 * Callback that writes each Boolean it receives into the shared phone-sharing state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SharePhoneChange(
    private val sharePhone: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        sharePhone.value = value
    }
}
