/*
 * Callback that stores each pincode string it receives into the shared pincode state.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class PincodeChange(
    private val pincode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        pincode.value = value
    }
}
