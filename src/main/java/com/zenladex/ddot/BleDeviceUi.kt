/*
 * Immutable BLE device entry holding identity, optional activation serial, signal strength and
 * four flags that default to false.
 */
package com.zenladex.ddot

data class BleDeviceUi(
    val identifier: String,
    val displayName: String,
    val activationSerial: String?,
    val rssi: Int,
    val isStoredTarget: Boolean = false,
    val isServiceMatch: Boolean = false,
    val isHeuristicCandidate: Boolean = false,
    val isAggregatedTarget: Boolean = false
)
