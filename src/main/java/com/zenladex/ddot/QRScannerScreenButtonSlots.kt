package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The label of the QR scanner's camera permission button, drawn in the button's row. */
internal object QRScannerScreenButtonSlots {
    @Composable
    fun cameraAccessButtonLabel(scope: RowScope) {
        Text(
            text = "Allow Camera Access",
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp
        )
    }
}
