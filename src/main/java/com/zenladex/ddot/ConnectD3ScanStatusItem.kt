/*
 * Renders the scan status block of the device list: a heading that follows whether a scan is
 * running, an optional hint about the sensor being sought, and an optional error line. It holds no
 * state, so every change comes from new constructor values.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ConnectD3ScanStatusItem(
    private val isScanning: Boolean,
    private val targetSerialSuffix: String?,
    private val displaySerial: String?,
    private val errorMessage: String?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                6.dp
            )
        ) {
            androidx.compose.material3.Text(
                text = if (isScanning) "Scanning nearby devices..." else "Discovered devices",
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Both hint lines appear only when a target suffix is given, so a null, empty or
            // whitespace-only suffix hides them.
            if (!targetSerialSuffix.isNullOrBlank()) {
                // When displaySerial is null, a suffix such as 1234 gives "Looking for sensor
                // ending 1234"; otherwise the full serial is shown.
                val serial = displaySerial
                androidx.compose.material3.Text(
                    text = "Looking for sensor ${serial ?: "ending $targetSerialSuffix"}",
                    color = BleMuted,
                    fontSize = 13.sp
                )
                androidx.compose.material3.Text(
                    text = "Only real advertised device names are shown here. If your sensor does not expose its SN over Bluetooth on this phone, it will not be listed until we identify that advertisement format.",
                    color = BleMuted,
                    fontSize = 12.sp
                )
            }
            // Blank errors are skipped, and this check also lets errorMessage be used as non-null
            // text below.
            if (!errorMessage.isNullOrBlank()) {
                androidx.compose.material3.Text(
                    text = errorMessage,
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(4291902252L),
                    fontSize = 14.sp
                )
            }
        }
    }
}
