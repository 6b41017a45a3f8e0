/*
 * Strokes an outline around the full size of the given draw scope in DeviceGreen, 2 dp wide,
 * converted to pixels with the scope's density.
 */
package com.zenladex.ddot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private object ScanUdiCardBorder {
    operator fun invoke(scope: DrawScope) = with(scope) {
        drawRoundRect(
            color = DeviceGreen,
            topLeft = Offset.Zero,
            size = size,
            style = Stroke(width = 2.dp.toPx())
        )
    }
}
