/*
 * Shows a white label reading "Connect" followed by the scanned sensor's name, for use in a
 * Row-scoped slot.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class ConnectD3ScanSummaryLabel(private val scannedSerial: String?) {
    @Composable
    operator fun RowScope.invoke() {
        // Uses the formatted serial first, then the raw serial, and then a generic name when both
        // are null.
        val displaySerial = formatSensorDisplaySerial(scannedSerial) ?: scannedSerial ?: "Scanned Sensor"
        Text("Connect $displaySerial", color = Color.White)
    }
}
