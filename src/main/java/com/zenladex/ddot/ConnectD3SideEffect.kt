/*
 * One-off screen events that the effect collector turns into platform actions.
 */
package com.zenladex.ddot

sealed interface ConnectD3SideEffect {
    data object RequestBlePermissions : ConnectD3SideEffect
    data object RequestEnableBluetooth : ConnectD3SideEffect
    data object NavigateHome : ConnectD3SideEffect
}
