package com.zenladex.ddot

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The manual payload field's placeholder on the QR scanner screen. */
internal object QRScannerScreenFieldSlots {
    @Composable
    fun payloadPlaceholder() {
        Text("Enter QR code content here")
    }
}
