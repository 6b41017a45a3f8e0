/*
 * Renders one lazy-list row asking the user to grant Bluetooth access.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectD3BluetoothAccessItem(
    private val onGrantPermissions: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Button clicks go straight to onGrantPermissions, and the item keeps no state of its own.
        PermissionCard(
            "Bluetooth access required",
            "Allow Bluetooth access to scan and connect your D3 sensor.",
            "Grant Permission", onGrantPermissions
        )
    }
}
