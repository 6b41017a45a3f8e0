/*
 * Draws a half-circle gauge in Compose: a light track over the upper half of a circle, then a
 * gradient arc over part of that half. Callers supply the centre, radius, scale factor and two
 * fractions, startT and animatedEnd, where 0 is the left end and 1 the right end. The class is a
 * (DrawScope) -> Unit, so it can be passed wherever a DrawScope drawing lambda is expected.
 */
package com.zenladex.ddot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** The gauge's background track colour. */
internal val MiTrack = Color(0xFFEDF0F5)

/** Draws the gauge's background track and the gradient arc from [startT] to [animatedEnd]. */
internal class MealGlucoseGaugeDrawer(
    private val radius: Float,
    private val arcScale: Float,
    private val center: Offset,
    private val gradientColors: List<Color>,
    private val startT: Float,
    private val animatedEnd: Float,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Both arcs share this width, so the coloured arc exactly covers the track.
            val strokeW = 16.dp.toPx()
            // The scaled radius sets the square that both arcs are inscribed in.
            val arcTopLeft = Offset(
                x = this@MealGlucoseGaugeDrawer.center.x - radius * arcScale,
                y = this@MealGlucoseGaugeDrawer.center.y - radius * arcScale
            )
            val arcSize = Size(radius * 2 * arcScale, radius * 2 * arcScale)

            // The track is drawn first so the gradient arc paints over it. A start of 180° with a
            // sweep of 180° runs clockwise from 9 o'clock over the top to 3 o'clock.
            drawArc(
                color = MiTrack,
                startAngle = 180f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = Stroke(width = strokeW, cap = StrokeCap.Round)
            )

            // For example, startT 0.25 and animatedEnd 0.75 give a start of 225° and a sweep of
            // 90°. The 0.01 floor keeps at least a 1.8° round-capped dot visible when the end is
            // at or before the start.
            drawArc(
                brush = Brush.horizontalGradient(gradientColors),
                startAngle = 180f + (180f * startT),
                sweepAngle = (animatedEnd - startT).coerceAtLeast(0.01f) * 180f,
                useCenter = false,
                topLeft = Offset(
                    x = this@MealGlucoseGaugeDrawer.center.x - radius * arcScale,
                    y = this@MealGlucoseGaugeDrawer.center.y - radius * arcScale
                ),
                size = Size(radius * 2 * arcScale, radius * 2 * arcScale),
                style = Stroke(width = strokeW, cap = StrokeCap.Round)
            )
        }
    }
}
