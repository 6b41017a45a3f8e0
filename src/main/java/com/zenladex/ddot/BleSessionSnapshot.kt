/*
 * Immutable snapshot of a BLE session: connection state, discovered services and characteristics,
 * device timing and status values, the latest glucose reading, and status, error and
 * manual-refresh text.
 */
package com.zenladex.ddot

/**
 * Every field has a default, so BleSessionSnapshot() gives an Idle state with nulls, empty lists
 * and false flags.
 */
data class BleSessionSnapshot(
    val state: BleConnectionState = BleConnectionState.Idle,
    val deviceAddress: String? = null,
    val deviceName: String? = null,
    val services: List<String> = emptyList(),
    val characteristics: List<String> = emptyList(),
    val handshakeStep: String? = null,
    val sampleTimeMinutes: Int? = null,
    val workTimeDays: Int? = null,
    val totalReadingCount: Int? = null,
    val runningStatus: Int? = null,
    val factoryCode: Int? = null,
    val lastGlucoseMgdl: Int? = null,
    val lastSequenceNo: Int? = null,
    val lastMeasurementAt: String? = null,
    val lastReadingIsHistory: Boolean = false,
    val errorMessage: String? = null,
    val statusText: String? = null,
    val d3AttentionReason: String? = null,
    val driverMessage: String? = null,
    val canManuallyRefresh: Boolean = false,
    val manualRefreshReason: String? = null
)
