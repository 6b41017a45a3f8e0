/*
 * Renders the device at each list index as a row, numbering rows from one, so index 2 becomes rank
 * 3, and flagging index zero as first.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ConnectD3ItemContent(
    private val items: List<BleDeviceUi>,
    private val isConnecting: Boolean,
    private val activeDeviceId: String?,
    private val onSelectDevice: (BleDeviceUi) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val device = items[index]
        val number = index + 1
        val isStrongest = index == 0
        // Only the matching device shows the connecting state, even while a connection attempt is
        // in progress.
        val enteringState = isConnecting && activeDeviceId == device.identifier
        // The click lambda keeps the same identity across recompositions until the callback or the
        // device changes.
        val handleSelect = remember(onSelectDevice, device) {
            { onSelectDevice(device) }
        }
        BleDeviceRow(
            device = device,
            rank = number,
            isFirst = isStrongest,
            isConnecting = enteringState,
            onClick = handleSelect
        )
    }
}
