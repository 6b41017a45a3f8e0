/*
 * Stateless Compose draw callback; line length and marker position follow the canvas width, while
 * thickness and radius stay in dp.
 */
package com.zenladex.ddot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Draws a dashed baseline with a red marker at 70% of the width.
internal object TirScaleDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) = with(drawScope) {
        // Centring at 4dp with a 4dp radius keeps the marker's top at the canvas edge.
        val midY = 4.dp.toPx()
        // Dash intervals are raw pixels, not dp.
        drawLine(
            color = InsightsMuted.copy(alpha = 0.4f),
            start = Offset(0f, midY),
            end = Offset(size.width, midY),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 4f))
        )
        drawCircle(InsightsRed, radius = 4.dp.toPx(), center = Offset(size.width * 0.7f, midY))
    }
}
