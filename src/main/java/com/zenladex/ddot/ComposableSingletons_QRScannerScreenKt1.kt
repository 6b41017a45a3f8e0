package com.zenladex.ddot

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The manual payload field's placeholder on the QR scanner screen. */
internal object ComposableSingletons_QRScannerScreenKt1 {
    @Composable
    fun lambda1() {
        Text("Enter QR code content here")
    }
}
