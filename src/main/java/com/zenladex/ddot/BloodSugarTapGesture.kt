/*
 * Turns taps on the chart into a selection. awaitBloodSugarTap installs a tap detector, and its
 * handler converts the tap's x into a time inside the window. The handler then writes the index of
 * the nearest reading into selectedPointIndex, the state the drawing code reads. It takes the same
 * padding and window parameters as the drawing.
 */
package com.zenladex.ddot

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

internal suspend fun PointerInputScope.awaitBloodSugarTap(
    points: List<HomeGlucoseChartPoint>,
    plotLeftPadding: Dp,
    plotRightPadding: Dp,
    resolvedWindowEnd: Long,
    resolvedWindowStart: Long,
    selectedPointIndex: MutableState<Int?>
) {
    detectTapGestures(onTap = bloodSugarTapHandler(
        points = points,
        density = this,
        plotLeftPadding = plotLeftPadding,
        plotRightPadding = plotRightPadding,
        resolvedWindowEnd = resolvedWindowEnd,
        resolvedWindowStart = resolvedWindowStart,
        selectedPointIndex = selectedPointIndex,
    ))
}

/**
 * Maps a tap's x onto the chart's time window and selects the reading nearest that time; tapping the
 * selected reading again clears the selection.
 */
internal fun bloodSugarTapHandler(
    points: List<HomeGlucoseChartPoint>,
    density: PointerInputScope,
    plotLeftPadding: Dp,
    plotRightPadding: Dp,
    resolvedWindowEnd: Long,
    resolvedWindowStart: Long,
    selectedPointIndex: MutableState<Int?>
): (Offset) -> Unit = { offset ->
    with(density) {
        val left = plotLeftPadding.toPx()
        val plotWidth = (size.width - left - plotRightPadding.toPx()).coerceAtLeast(1f)
        // For example, with left 40, plotWidth 400 and tap x 140, the ratio is 0.25; in window
        // 0..3600000 that gives 900000.
        val ratio = ((offset.x - left) / plotWidth).coerceIn(0f, 1f)
        val tappedTime = resolvedWindowStart + ((resolvedWindowEnd - resolvedWindowStart) * ratio).toLong()
        // The result is null when points is empty, and on a tie the lower index wins.
        val nearest = points.indices.minByOrNull { abs(points[it].timeMillis - tappedTime) }
        // Tapping the same nearest reading twice toggles the selection off.
        selectedPointIndex.value = if (nearest == selectedPointIndex.value) null else nearest
    }
}
