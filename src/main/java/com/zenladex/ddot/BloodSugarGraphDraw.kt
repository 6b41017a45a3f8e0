/*
 * Draws a glucose chart onto a Compose canvas by mapping each reading's time and value into the
 * padded plot area. The layers are painted in a fixed order so later ones sit on top: grid lines,
 * shaded out-of-range bands, dashed threshold lines, clipped curve segments, and then, if a
 * reading is selected, a guide line, a ring and a tooltip. The selection index is shared with the
 * tap handler, which writes it, while this code only reads it. The index points into points, not
 * into chartSegments.
 */
package com.zenladex.ddot

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

internal fun DrawScope.drawBloodSugarGraph(
    minY: Double,
    maxY: Double,
    resolvedWindowStart: Long,
    resolvedWindowEnd: Long,
    plotLeftPadding: Dp,
    plotRightPadding: Dp,
    yTicks: List<Double>,
    lowThreshold: Float,
    highThreshold: Float,
    chartSegments: List<HomeGlucoseChartSegment>,
    selectedPointIndex: MutableState<Int?>,
    points: List<HomeGlucoseChartPoint>
) {
    // If maxY equals minY the range would be zero and scale would divide by it, so the range falls
    // back to 1.
    val range = (maxY - minY).toFloat().takeIf { it > 0f } ?: 1f
    val left = plotLeftPadding.toPx()
    val right = plotRightPadding.toPx()
    val top = 24.dp.toPx()
    val bottom = 34.dp.toPx()
    // The plot keeps at least 1px of width and height, so the ratios below stay finite on a tiny
    // canvas.
    val chartWidth = (size.width - left - right).coerceAtLeast(1f)
    val chartHeight = (size.height - top - bottom).coerceAtLeast(1f)
    val scale = chartHeight / range
    // An empty or reversed window, for example start and end both 1000, becomes 1ms, which avoids
    // a division by zero in getX.
    val timeRange = (resolvedWindowEnd - resolvedWindowStart).coerceAtLeast(1L).toFloat()

    val gridColor = Color.Black.copy(alpha = 0.08f)
    val inRangeColor = Color(0xFF1AC08D)
    val outOfRangeColor = Color(0xFFDB6B6B)
    val thresholdColor = Color(0xFF149FA2).copy(alpha = 0.5f)

    val graphLineWidth = 3.5f.dp.toPx()
    val focusCircleRadius = 8.dp.toPx()
    val focusCircleStroke = 3.dp.toPx()

    // Setup Paints
    val textPaint = Paint().apply {
        color = Color.White.toArgb()
        textAlign = Paint.Align.CENTER
        textSize = 14.sp.toPx()
        isAntiAlias = true
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val subtextPaint = Paint().apply {
        color = Color.White.toArgb()
        textAlign = Paint.Align.CENTER
        textSize = 11.sp.toPx()
        isAntiAlias = true
    }

    // Maps time onto x linearly, and the fraction is clamped so readings outside the window sit on
    // its edges. For example, with window 0..3600000, time 900000, left 40 and chartWidth 400, the
    // result is 40 + 400 × 0.25 = 140.
    fun getX(time: Long): Float {
        return left + chartWidth * ((time - resolvedWindowStart).toFloat() / timeRange)
            .coerceIn(0f, 1f)
    }

    // Canvas y grows downward, so higher values are subtracted from the plot bottom and then
    // clamped to the plot. For example, with minY 40, maxY 400, chartHeight 360 (scale 1), top 24
    // and value 220, the result is 384 − 180 = 204.
    fun getY(value: Float): Float {
        return ((top + chartHeight) - ((value - minY.toFloat()) * scale)).coerceIn(
            top,
            top + chartHeight
        )
    }

    fun getOffset(point: HomeGlucoseChartPoint): Offset {
        return Offset(getX(point.timeMillis), getY(point.value))
    }

    // Both thresholds are inclusive, so a reading exactly at either threshold counts as in range.
    fun isInRange(value: Float): Boolean {
        return value in lowThreshold..highThreshold
    }

    // Draw Grids, Targets, and Chart Line/Area
    yTicks.forEach { value ->
        val y = getY(value.toFloat())
        drawLine(
            color = gridColor,
            start = Offset(left, y),
            end = Offset(size.width - right, y),
            strokeWidth = 1.dp.toPx()
        )
    }

    val zoneTop = top
    val zoneBottom = top + chartHeight
    val zoneLeft = left
    val zoneWidth = chartWidth
    // These threshold positions bound the two shaded bands.
    val highY = getY(highThreshold).coerceIn(zoneTop, zoneBottom)
    val lowY = getY(lowThreshold).coerceIn(zoneTop, zoneBottom)

    // The upper band runs from the plot top down to the high threshold. It has zero height when
    // the threshold is at or above maxY.
    drawRect(
        color = outOfRangeColor.copy(alpha = 0.15f),
        topLeft = Offset(zoneLeft, zoneTop),
        size = Size(zoneWidth, (highY - zoneTop).coerceAtLeast(0f))
    )
    // The lower band runs from the low threshold to the plot bottom.
    drawRect(
        color = outOfRangeColor.copy(alpha = 0.15f),
        topLeft = Offset(zoneLeft, lowY),
        size = Size(zoneWidth, (zoneBottom - lowY).coerceAtLeast(0f))
    )

    // Both thresholds get the same dashed line, with 8px dashes and 8px gaps.
    listOf(lowThreshold, highThreshold).forEach { value ->
        val y = getY(value)
        drawLine(
            color = thresholdColor,
            start = Offset(left, y),
            end = Offset(size.width - right, y),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
        )
    }

    // Segments are clipped to the plot area
    clipRect(left, top, left + chartWidth, top + chartHeight) {
        // Each segment's color comes from its own isInRange flag, while the focus marker below
        // recomputes its color from the thresholds.
        chartSegments.forEach { segment ->
            val segmentOffsets = segment.points.map(::getOffset)
            val color = if (segment.isInRange) inRangeColor else outOfRangeColor

            // A lone point cannot form a path, so it is drawn as a dot. An empty segment reaches
            // the else branch, where buildSmoothPath adds nothing.
            if (segmentOffsets.size == 1) {
                drawCircle(
                    color = color,
                    radius = 5.dp.toPx(),
                    center = segmentOffsets.first()
                )
            } else {
                val path = Path()
                buildSmoothPath(path, segmentOffsets)
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(
                        width = graphLineWidth,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
        }
    }

    // Draw Focus Marker
    val focusIndex = selectedPointIndex.value
    if (focusIndex != null) {
        // getOrNull makes an index past the end of points draw no marker.
        val fPoint = points.getOrNull(focusIndex)
        if (fPoint != null) {
            val focusX = getX(fPoint.timeMillis)
            val focusY = getY(fPoint.value)
            val color = if (isInRange(fPoint.value)) inRangeColor else outOfRangeColor

            // Vertical dashed guide line
            drawLine(
                color = color.copy(alpha = 0.4f),
                start = Offset(focusX, top),
                end = Offset(focusX, top + chartHeight),
                strokeWidth = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f)
            )

            // Focus Ring
            drawCircle(Color.White, focusCircleRadius, Offset(focusX, focusY))
            // The white fill is drawn first and the colored stroke over it, giving a ring around a
            // white center.
            drawCircle(color, focusCircleRadius, Offset(focusX, focusY), style = Stroke(focusCircleStroke))

            // Tooltip Box
            val tTText = "${fPoint.value.roundToInt()}"
            val tTUnit = "mg/dL"
            val tTTimeStr = fPoint.recordedAt.asChartTooltipTime()

            // The tooltip box is 92dp by 56dp.
            val tTw = 92.dp.toPx()
            val tTh = 56.dp.toPx()
            // The tooltip sits 18dp above the reading but never closer than 6dp to the canvas top,
            // so near the top it can cover the point.
            val tTTopY = (focusY - tTh - 18.dp.toPx()).coerceAtLeast(6.dp.toPx())
            // The tooltip is centered on the reading, then kept between the plot's left and right
            // edges.
            val tTLeftX = (focusX - tTw / 2f).coerceIn(left, size.width - right - tTw)

            drawRoundRect(
                color = color,
                topLeft = Offset(tTLeftX, tTTopY),
                size = Size(tTw, tTh),
                cornerRadius = CornerRadius(12.dp.toPx())
            )

            // Texts
            drawContext.canvas.nativeCanvas.drawText(
                tTText, tTLeftX + tTw / 2f, tTTopY + 22.dp.toPx(), textPaint
            )
            // All three texts are centered on the box. Their baselines are 22dp, 36dp and 49dp
            // below the box's top.
            drawContext.canvas.nativeCanvas.drawText(
                tTUnit, tTLeftX + tTw / 2f, tTTopY + 36.dp.toPx(), subtextPaint
            )
            drawContext.canvas.nativeCanvas.drawText(
                tTTimeStr, tTLeftX + tTw / 2f, tTTopY + 49.dp.toPx(), subtextPaint
            )
        }
    }
}

/**
 * Adds a curve through [points] to [path]. Each span is a cubic whose two control points share the
 * span's middle x, so the line bends smoothly and never overshoots a reading's value.
 */
internal fun buildSmoothPath(path: Path, points: List<Offset>) {
    // An empty list leaves the path untouched.
    val first = points.firstOrNull() ?: return
    path.moveTo(first.x, first.y)
    for (i in 1 until points.size) {
        val previous = points[i - 1]
        val current = points[i]
        // For example, previous (0,100) and current (40,60) give the control points (20,100) and
        // (20,60).
        val midX = (previous.x + current.x) / 2f
        path.cubicTo(midX, previous.y, midX, current.y, current.x, current.y)
    }
}

/** The tooltip's time of a reading, e.g. "9:05 AM"; text that can't be read is shown as it is. */
internal fun String.asChartTooltipTime(): String = AppDateTime.formatApiUtc(this, "h:mm a", this)
