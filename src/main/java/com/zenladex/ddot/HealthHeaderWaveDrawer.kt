/*
 * Draws two overlapping filled sine-wave bands across a DrawScope, acting as a plain drawing
 * function. Each band is a closed path that starts at the bottom-left corner, rises to a baseline
 * at 42% of the height, follows sampled sine points across the width, and then drops to the
 * bottom-right corner. The second band is offset by 0.55 of a cycle, so its crests fall between
 * those of the first, and it is painted on top with a fainter diagonal gradient.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import kotlin.math.PI
import kotlin.math.sin

internal object HealthHeaderWaveDrawer : Function1<DrawScope, Unit> {
        override fun invoke(canvas: DrawScope) {
            val histHeight = canvas.size.height
            val mainStroke = histHeight * 0.42f
            fun buildWavePath(phase: Float): Path {
                val wavePath = Path()
                wavePath.moveTo(0f, canvas.size.height)
                val steps = 40
                wavePath.lineTo(0f, mainStroke)
                // The range 0..steps is inclusive, giving 41 points, so the last point lands
                // exactly at x equals the width.
                for (step in 0..steps) {
                    val fraction = step.toFloat() / steps
                    val x = fraction * canvas.size.width
                    // The angle 4.4π times the fraction gives 2.2 full cycles across the width.
                    // The amplitude is 18% of the height, so y stays between 24% and 60% of the
                    // height.
                    val y = mainStroke +
                        sin(
                            fraction * PI.toFloat() * 2.2f * 2f + PI.toFloat() * 2f * phase,
                        ) * histHeight * 0.18f
                    wavePath.lineTo(x, y)
                }
                wavePath.lineTo(canvas.size.width, canvas.size.height)
                wavePath.close()
                return wavePath
            }

            canvas.drawPath(
                path = buildWavePath(0f),
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFC7E3FC).copy(alpha = 0.62f),
                        Color(0xFFE0F0FF).copy(alpha = 0.28f),
                    ),
                ),
                style = Fill,
            )
            canvas.drawPath(
                path = buildWavePath(0.55f),
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF9ECCF5).copy(alpha = 0.40f),
                        Color(0xFFD1B8FA).copy(alpha = 0.12f),
                        Color.Transparent,
                    ),
                ),
                style = Fill,
            )
        }
    }
