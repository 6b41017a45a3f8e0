/*
 * Holds the scan, connection, permission, serial and factory-code fields of one UI state as a
 * single immutable value; every field has a default, so a no-argument call gives an empty start
 * state with no devices, no flags set and blank factory-code input.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.ServerTimeProvider

/**
 * The statusNowMillis default is read from ServerTimeProvider each time an instance is built
 * without that argument, but copy() keeps the old value, so callers must pass a fresh time to
 * refresh it.
 */
data class ConnectD3UiState(
    val sensorUiVersion: Long = 0L,
    val visibleDevices: List<BleDeviceUi> = emptyList(),
    val isScanning: Boolean = false,
    val isConnecting: Boolean = false,
    val activeVisibleDeviceId: String? = null,
    val pendingActivation: BleDeviceUi? = null,
    val pendingCandidateQueue: List<BleDeviceUi> = emptyList(),
    val autoConnectedTargetIdentity: String? = null,
    val errorMessage: String? = null,
    val hasBlePermission: Boolean = false,
    val isBluetoothEnabled: Boolean = false,
    val manualPairingPrepared: Boolean = false,
    val bleSession: BleSessionSnapshot = BleSessionSnapshot(),
    val targetSerialSuffix: String? = null,
    val displaySerial: String? = null,
    val scannedSerial: String? = null,
    val scannedFactoryCode: String? = null,
    val canUseScannedSensor: Boolean = false,
    val targetIdentity: String? = null,
    val statusLabel: String = "",
    val warmupRemainingText: String? = null,
    val pairingInProgress: Boolean = false,
    val aggregatedTargetId: String? = null,
    val statusNowMillis: Long = ServerTimeProvider.currentTimeMillis(),
    val lastQrPayload: String? = null,
    val factoryCodeDisplay: String? = null,
    val expiresAt: String? = null,
    val connectedAddress: String? = null,
    val requireFactoryCodeBeforeConnect: Boolean = false,
    val showFactoryCodePrompt: Boolean = false,
    val pendingFactoryCodeDevice: BleDeviceUi? = null,
    val factoryCodeInput: String = "",
    val factoryCodeError: String? = null
)
