/*
 * Draws the home blood sugar card from a HomeBloodSugarCardState and reports chip and add taps
 * through the two callbacks. BloodSugarGraph sorts the readings by time and derives the y range,
 * the time window and the coloured segments. It hands the same paddings and window to the tap
 * handler, the canvas drawing and the overlay content, so taps and drawing line up. The card owns
 * one piece of state, whether the expanded dialog is open. The dialog draws a second, taller graph
 * from the same state with the add button hidden.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.roundToInt

private val CardText = Color(0xFF1A1A1A)
private val CardMuted = Color(0xFF737B8C)
private val CardBlue = Color(0xFF0A6BA3)
/**
 * Horizontal insets of the plot area; the tap handler, the canvas drawing, the x-axis label row
 * and the overlay content all receive these values, so a change here moves all of them together.
 */
private val PlotLeftPadding = 36.dp
private val PlotRightPadding = 14.dp

/**
 * The blood sugar card: the range chips, the chart of the chosen range with its alert band and the
 * events logged in it, the stats and the footer. The expand icon opens the chart in a dialog.
 */
@Composable
fun BloodSugarReadingCard(
    state: HomeBloodSugarCardState,
    modifier: Modifier = Modifier,
    onChartAddTap: () -> Unit = BloodSugarReadingCardEmptyAction,
    onChartRangeSelected: (GlucoseChartRange) -> Unit = BloodSugarReadingCardRangeNoOp,
) {
    // Read below to show the expanded dialog and set back to false when the dialog is dismissed;
    // it survives recomposition but not the card leaving the composition.
    val showExpandedChart = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.home_bs_title), color = CardText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.home_bs_alert_range, state.lowThreshold, state.highThreshold), color = CardMuted, fontSize = 13.sp)
            }
            // The click handler is remembered so one instance is kept across recompositions; with
            // no content description, screen readers skip the icon.
            Icon(
                Icons.Filled.OpenInFull,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .clickable(onClick = remember { BloodSugarReadingCardExpandChart(showExpandedChart) }),
                tint = CardBlue,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per GlucoseChartRange entry in declaration order; clickable sits before
            // padding, so the whole padded chip takes the tap, not just its text.
            GlucoseChartRange.entries.forEach { range ->
                val selected = range == state.selectedRange
                Text(
                    text = localizeGlucoseChartRange(range),
                    modifier = Modifier
                        .background(if (selected) CardBlue else Color(0xFFF2F5FA), RoundedCornerShape(12.dp))
                        .clickable(onClick = BloodSugarReadingCardRangeSelected(onChartRangeSelected, range))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (selected) Color.White else CardText,
                    fontSize = 13.sp,
                )
            }
        }
        BloodSugarGraph(state, onChartAddTap, showAdd = true, chartHeight = 220.dp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The third argument is the small line under the value: a unit for the average and
            // time in range, the time of the reading for highest and lowest.
            BloodSugarStat(stringResource(R.string.home_bs_avg), state.averageGlucose, stringResource(R.string.home_sensor_unit_mgdl))
            BloodSugarStat(stringResource(R.string.home_bs_tir), state.timeInRangePercent, "%")
            BloodSugarStat(stringResource(R.string.home_bs_highest), state.highestValue, state.highestTime)
            BloodSugarStat(stringResource(R.string.home_bs_lowest), state.lowestValue, state.lowestTime)
        }
        Text(localizeBloodSugarFooter(state), color = CardMuted, fontSize = 13.sp)
    }
    if (showExpandedChart.value) {
        Dialog(onDismissRequest = { showExpandedChart.value = false }) {
            Box(modifier = Modifier.background(Color.White, RoundedCornerShape(24.dp)).padding(12.dp)) {
                BloodSugarGraph(state, BloodSugarReadingCardEmptyAction, showAdd = false, chartHeight = 360.dp)
            }
        }
    }
}

@Composable
private fun BloodSugarStat(label: String, value: String, detail: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = CardMuted, fontSize = 12.sp)
        Text(value, color = CardText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(detail, color = CardMuted, fontSize = 11.sp)
    }
}

/** The chart: the canvas, its axis labels, and the event badges and add button drawn over it. */
@Composable
private fun BloodSugarGraph(
    state: HomeBloodSugarCardState,
    onAddReading: () -> Unit,
    showAdd: Boolean,
    chartHeight: Dp,
) {
    // Sorted by time because the window end falls back to the last point and the segments are
    // built in order; keyed on chartPoints, so it is sorted again only when that list changes.
    val points = remember(state.chartPoints) { state.chartPoints.sortedBy { it.timeMillis } }
    // With no readings the area keeps its height and shows the footer text, and the early return
    // skips the maths below, where points.last() would throw on an empty list.
    if (points.isEmpty()) {
        Box(modifier = Modifier.fillMaxWidth().height(chartHeight), contentAlignment = Alignment.Center) {
            Text(localizeBloodSugarFooter(state), color = CardMuted, fontSize = 14.sp)
        }
        return
    }
    val low = state.lowThreshold
    val high = state.highThreshold
    val yRange = dynamicGlucoseYRange(
        points.map { it.value.toDouble() },
        targetLow = low.toDouble(),
        targetHigh = high.toDouble(),
    )
    val yTicks = dynamicGlucoseYAxisMarks(yRange.min, yRange.max)
    // Without a window from the state, the chart ends at the latest reading and spans the range.
    val windowEnd = state.chartWindowEndMillis.takeIf { it > 0L } ?: points.last().timeMillis
    // A start from the state is used only when positive and strictly before the end; otherwise it
    // is the end minus the range's hours, e.g. a 24-hour range gives 24 × 3,600,000 = 86,400,000
    // ms.
    val windowStart = state.chartWindowStartMillis.takeIf { it in 1 until windowEnd }
        ?: (windowEnd - state.selectedRange.hours * 3_600_000L)
    val segments = remember(points, state.selectedRange, low, high) {
        glucoseChartSegments(points, state.selectedRange, low, high)
    }
    // Keyed on points, so a new set of readings starts with nothing selected; the tap handler
    // writes this index and the drawing reads it.
    val selectedPointIndex = remember(points) { mutableStateOf<Int?>(null) }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(chartHeight)) {
        // pointerInput is keyed on the points and the window, so its gesture loop restarts with
        // fresh values when any of them changes instead of mapping taps against stale data.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(points, windowStart, windowEnd) {
                    awaitBloodSugarTap(points, PlotLeftPadding, PlotRightPadding, windowEnd, windowStart, selectedPointIndex)
                },
        ) {
            drawBloodSugarGraph(
                yRange.min, yRange.max, windowStart, windowEnd, PlotLeftPadding, PlotRightPadding, yTicks,
                low.toFloat(), high.toFloat(), segments, selectedPointIndex, points,
            )
        }
        // The plot spans 24 dp from the top to 34 dp from the bottom, as drawBloodSugarGraph draws it.
        val plotHeight = chartHeight.value - 24f - 34f
        // At least 1, so the division below is never by zero when min equals max.
        val ySpan = (yRange.max - yRange.min).coerceAtLeast(1.0)
        // Each label sits at the top inset plus its fraction down the plot: with a 220 dp chart
        // (plotHeight 162), min 40, max 300 and tick 170, y = 24 + 162 × (1 − 0.5) = 105, and the
        // label is raised 8 dp to 97 dp.
        yTicks.forEach { tick ->
            val y = 24f + plotHeight * (1f - ((tick - yRange.min) / ySpan).toFloat())
            Text(
                text = tick.roundToInt().toString(),
                modifier = Modifier.offset(y = (y - 8f).dp),
                color = CardMuted,
                fontSize = 10.sp,
            )
        }
        // The x labels use the plot's side insets and SpaceBetween, so the first and last labels
        // sit at the plot's edges, 8 dp above the bottom.
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = PlotLeftPadding, end = PlotRightPadding, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            state.chartLabels.forEach { Text(it, color = CardMuted, fontSize = 10.sp) }
        }
        // Takes raw dp floats, with windowEnd before windowStart and yRange.max before min, the
        // reverse of drawBloodSugarGraph's order; the returned content is invoked with this scope
        // so it is laid out in the same box as the canvas.
        BloodSugarGraphChartContent(
            PlotLeftPadding.value, PlotRightPadding.value, chartHeight.value, windowEnd, windowStart,
            yRange.max, yRange.min, state.chartEvents, showAdd, points, onAddReading,
        ).invoke(this)
    }
}

/**
 * Splits the line where readings lie too far apart for the range, then into runs that are all in
 * or all out of the alert range (both limits inclusive, as the chart colours them). Each run also
 * takes the next run's first reading, so the coloured pieces stay joined.
 */
private fun glucoseChartSegments(
    points: List<HomeGlucoseChartPoint>,
    range: GlucoseChartRange,
    low: Int,
    high: Int,
): List<HomeGlucoseChartSegment> = splitGlucosePointsByTimeGap(points, range).flatMap { part ->
    fun inRange(point: HomeGlucoseChartPoint) = point.value in low.toFloat()..high.toFloat()
    val runs = mutableListOf<HomeGlucoseChartSegment>()
    var start = 0
    // A run closes when the in-range flag flips or the part ends, and subList extends it by one,
    // capped at the size. Example with low 70, high 180 and values 100, 150, 200, 210, 120: runs
    // are [100, 150, 200] in, [200, 210, 120] out and [120] in. An empty part adds no runs; a
    // single reading gives one run of one point.
    for (i in 1..part.size) {
        if (i == part.size || inRange(part[i]) != inRange(part[start])) {
            runs += HomeGlucoseChartSegment(part.subList(start, minOf(i + 1, part.size)), inRange(part[start]))
            start = i
        }
    }
    runs
}
