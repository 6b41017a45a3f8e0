/*
 * Composable label for a button row that shows "Preparing…" while activation is running and
 * "Continue" otherwise, drawn as white 17sp semibold text.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The label depends only on the flag it is passed, so it switches text when the caller recomposes
 * with a new value.
 */
@Composable
private fun RowScope.ContinueButtonLabel(isActivating: Boolean) {
    Text(
        when {
            isActivating -> "Preparing…"
            else -> "Continue"
        },
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
