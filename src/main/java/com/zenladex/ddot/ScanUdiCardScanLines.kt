/*
 * Paints full-width DeviceGreen stripes 6 dp tall and 4 dp apart down the draw scope.
 */
package com.zenladex.ddot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

private object ScanUdiCardScanLines {
    operator fun invoke(scope: DrawScope) = with(scope) {
        val dash = 6.dp.toPx()
        val gap = 4.dp.toPx()
        val step = dash + gap
        val w = size.width
        val h = size.height
        var y = 0f
        while (y < h) {
            // A centre line stroked the full width fills a band; at 1 px per dp and height 25,
            // bands start at 0, 10 and 20, the last clipped to 5 px.
            drawLine(
                color = DeviceGreen,
                start = Offset(w / 2f, y),
                end = Offset(w / 2f, (y + dash).coerceAtMost(h)),
                strokeWidth = w
            )
            y += step
        }
    }
}
