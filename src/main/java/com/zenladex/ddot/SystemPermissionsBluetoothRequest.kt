/*
 * Zero-argument action that launches a multi-permission request for requiredBlePermissions();
 * per-permission results reach the launcher's callback.
 */
package com.zenladex.ddot

import androidx.activity.compose.ManagedActivityResultLauncher

internal class SystemPermissionsBluetoothRequest(
    private val bluetoothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function0<Unit> {
    override fun invoke() {
        bluetoothLauncher.launch(requiredBlePermissions())
    }
}
