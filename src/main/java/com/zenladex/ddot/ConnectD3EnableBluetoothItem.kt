/*
 * Renders one lazy-list row prompting the user to switch Bluetooth on.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectD3EnableBluetoothItem(
    private val onEnableBluetooth: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button runs onEnableBluetooth directly, and all text is fixed.
        PermissionCard(
            "Turn on Bluetooth",
            "Bluetooth must be enabled before D Dot can discover nearby sensors.",
            "Enable Bluetooth", onEnableBluetooth
        )
    }
}
