package com.zenladex.ddot

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

private suspend fun PointerInputScope.awaitBloodSugarTap(
    points: List<HomeGlucoseChartPoint>,
    plotLeftPadding: Dp,
    plotRightPadding: Dp,
    resolvedWindowEnd: Long,
    resolvedWindowStart: Long,
    selectedPointIndex: MutableState<Int?>
) {
    // Taps are resolved against the points, paddings and window passed in here; this scope also
    // serves as the density for converting paddings to pixels.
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
