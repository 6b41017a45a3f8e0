/*
 * A (String) -> Unit callback that records the picked device id, hides the device picker and bumps
 * the refresh counter.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class Sensor14DayReportDevicePicked(
    private val selectedDeviceId: MutableState<String>,
    private val showDevicePicker: MutableState<Boolean>,
    private val refreshNonce: MutableIntState
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectedDeviceId.value = id
        showDevicePicker.value = false
        // Incrementing changes the value even when the same id is picked again.
        refreshNonce.intValue += 1
    }
}
