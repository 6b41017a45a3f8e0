/*
 * Shows the given label as white, 18 sp, semibold text; the RowScope receiver only limits where it
 * can be called.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.SerialEntryButtonLabel(buttonLabel: String) {
    Text(
        text = buttonLabel,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}
