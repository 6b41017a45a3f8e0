/*
 * Pairs a titled text value with a Compose color and icon.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AIMetric(
    val title: String,
    val value: String,
    val color: Color,
    val icon: ImageVector
)
