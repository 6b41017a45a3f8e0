/*
 * Feeds the scanned sensor's connection details into the shared summary card as one lazy-list row.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ConnectD3ScanSummaryItem(
    private val displaySerial: String?,
    private val factoryCode: String?,
    private val scannedPayload: String?,
    private val bleStatus: String?,
    private val sensorStatus: String?,
    private val handshakeStep: String?,
    private val warmupRemaining: String?,
    private val connectedAddress: String?,
    private val expiresAt: String?,
    private val canUseScannedSensor: Boolean,
    private val scannedSerial: String?,
    private val onUseScannedSensor: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // sensorStatus serves as the card's device name, blanked when null, and also goes, still
        // nullable, into expiredSensorDisposalMessage together with expiresAt.
        val deviceName = sensorStatus
        // Arguments are positional, so their order must match ScanSummaryCard's parameters; only
        // bleStatus and the device name are turned to empty strings when null.
        ScanSummaryCard(
            displaySerial, factoryCode,
            scannedPayload,
            bleStatus.orEmpty(), deviceName.orEmpty(),
            handshakeStep,
            warmupRemaining,
            connectedAddress,
            expiredSensorDisposalMessage(deviceName, expiresAt),
            canUseScannedSensor,
            scannedSerial,
            onUseScannedSensor
        )
    }
}
