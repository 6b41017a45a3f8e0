/*
 * Turns each collected screen side effect into a platform action. The action is one of three:
 * launching the BLE permission request, asking the system to enable Bluetooth, or navigating home.
 * The when is exhaustive over the sealed effect type, so a new effect type must be handled here.
 */
package com.zenladex.ddot

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectD3ScreenEffectCollector(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val navController: NavHostController
) : FlowCollector<ConnectD3SideEffect> {
    @Suppress("DEPRECATION")
    override suspend fun emit(effect: ConnectD3SideEffect) {
        when (effect) {
            ConnectD3SideEffect.RequestBlePermissions -> permissionLauncher.launch(requiredBlePermissions())
            ConnectD3SideEffect.RequestEnableBluetooth -> enableBluetoothLauncher.launch(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            )
            ConnectD3SideEffect.NavigateHome -> navController.navigate("Home") {
                // Pops up to destination id 0 inclusively before showing Home.
                popUpTo(0) { inclusive = true }
            }
        }
    }
}
