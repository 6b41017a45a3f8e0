/*
 * Places event badges and a tappable add button over a glucose chart by turning each time and
 * glucose value into dp offsets inside the plot area. invoke runs inside a
 * BoxWithConstraintsScope. The plot width is the box's maxWidth minus the side paddings, and the
 * plot height is chartHeight minus a 24 top inset and a 34 bottom axis band. Events are placed
 * first, then the add button is placed on the last point when asked. tint and
 * HomeGlucoseChartEventIcon pick the badge colour and icon for each of the four event types.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material.icons.filled.Wc
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Event icons and the add-reading button drawn over the chart canvas
internal class BloodSugarGraphChartContent(
    private val plotLeftPadding: Float,
    private val plotRightPadding: Float,
    private val chartHeight: Float,
    private val resolvedWindowEnd: Long,
    private val resolvedWindowStart: Long,
    private val maxY: Double,
    private val minY: Double,
    private val events: List<HomeGlucoseChartEvent>,
    private val showAddOnLatestPoint: Boolean,
    private val points: List<HomeGlucoseChartPoint>,
    private val onAddReading: () -> Unit,
) {
    @Composable
    fun invoke(boxScope: BoxWithConstraintsScope) {
        with(boxScope) {
        val chartTopInset = 24f
        val bottomAxisSpace = 34f
        val plotWidth = maxWidth.value - plotLeftPadding - plotRightPadding
        val plotHeight = chartHeight - chartTopInset - bottomAxisSpace
        // Clamping to at least 1 ms keeps the later division finite when the window is empty or
        // reversed, which would otherwise give NaN or infinite offsets.
        val chartWindowSpan = (resolvedWindowEnd - resolvedWindowStart).coerceAtLeast(1L)
        // The same floor of 1 applies to the glucose span, so minY equal to maxY still yields a
        // finite ratio.
        val yRange = (maxY - minY).toFloat().coerceAtLeast(1f)

        // Maps a time linearly across the plot and clamps it to the window edges. For example,
        // with a one-hour window, an event 15 minutes in, left padding 40 and plot width 300, the
        // ratio is 0.25 and x is 115.
        fun eventX(timeMillis: Long): Float {
            val ratio = ((timeMillis - resolvedWindowStart).toFloat() / chartWindowSpan.toFloat()).coerceIn(0f, 1f)
            return plotLeftPadding + plotWidth * ratio
        }

        // Events sit on the nearest reading within 45 minutes, otherwise at 80
        fun eventY(timeMillis: Long): Float {
            // The nearest point is taken by absolute time distance, and on ties the first such
            // point in the list wins. The result is null when there are no points, so the fallback
            // value of 80 is used.
            val nearestPoint = points.minByOrNull { abs(it.timeMillis - timeMillis) }
            val value = if (nearestPoint != null && abs(nearestPoint.timeMillis - timeMillis) <= 45 * 60_000L) {
                nearestPoint.value
            } else 80f
            // Screen y grows downward, so the ratio is inverted. With minY 40, maxY 300 and value
            // 80, the ratio is 1 - 40/260 ≈ 0.846, and with plot height 200 this gives y ≈ 24 +
            // 169.2 = 193.2.
            val ratio = 1f - (value - minY.toFloat()) / yRange
            // Clamping pins values outside minY..maxY to the plot's top or bottom edge.
            return (chartTopInset + plotHeight * ratio).coerceIn(chartTopInset, chartTopInset + plotHeight)
        }

        // Badges are emitted in list order, so later events draw over earlier ones where they
        // overlap.
        events.forEach { event ->
            val isSystem = event.type == HomeGlucoseChartEventType.Urine || event.type == HomeGlucoseChartEventType.Bowel
            Box(
                modifier = Modifier
                    .offset(x = (eventX(event.timeMillis) - 10f).dp, y = (eventY(event.timeMillis) - 20f).dp)
                    .size(20.dp)
                    .shadow(2.dp, CircleShape)
                    .clip(CircleShape)
                    .background(if (isSystem) Color.White else event.tint()),
                contentAlignment = Alignment.Center,
            ) {
                HomeGlucoseChartEventIcon(event = event)
            }
        }
        if (showAddOnLatestPoint) {
            // The final list entry is treated as the latest reading, which needs points to be
            // non-empty whenever showAddOnLatestPoint is true.
            val latestPoint = points.last()
            // The same time-to-x and value-to-y mapping as eventX and eventY is repeated here, so
            // the button lines up with the plotted point.
            val xRatio = ((latestPoint.timeMillis - resolvedWindowStart).toFloat() / chartWindowSpan.toFloat()).coerceIn(0f, 1f)
            val yRatio = 1f - (latestPoint.value - minY.toFloat()) / yRange
            val latestX = plotLeftPadding + plotWidth * xRatio
            val latestY = (chartTopInset + plotHeight * yRatio).coerceIn(chartTopInset, chartTopInset + plotHeight)
            // Subtracting 14 centres the 28dp button on the point along both axes.
            val latestLeft = (latestX - 14f).dp
            val latestTop = (latestY - 14f).dp
            Box(
                modifier = Modifier
                    .offset(x = latestLeft, y = latestTop)
                    .size(28.dp)
                    .shadow(2.dp, CircleShape)
                    .background(Color(0xFF1AC08D), CircleShape)
                    .clickable(onClick = onAddReading),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(R.string.home_bs_cd_add),
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
        }
    }
}

/** The badge colour of a logged event on the chart; urine and bowel logs sit on white. */
internal fun HomeGlucoseChartEvent.tint(): Color = when (type) {
    // Urine and bowel return white here, which matches the white background chosen by isSystem.
    HomeGlucoseChartEventType.Insulin -> Color(0xFF5B8DEF)
    HomeGlucoseChartEventType.Medication -> Color(0xFFEA850F)
    HomeGlucoseChartEventType.Urine, HomeGlucoseChartEventType.Bowel -> Color.White
}

/** The event's icon inside its chart badge: white on a tinted badge, coloured on a white one. */
@Composable
internal fun HomeGlucoseChartEventIcon(event: HomeGlucoseChartEvent) {
    val (icon, tint) = when (event.type) {
        HomeGlucoseChartEventType.Insulin -> Icons.Filled.Vaccines to Color.White
        HomeGlucoseChartEventType.Medication -> Icons.Filled.Medication to Color.White
        HomeGlucoseChartEventType.Urine -> Icons.Filled.WaterDrop to Color(0xFFE0A800)
        HomeGlucoseChartEventType.Bowel -> Icons.Filled.Wc to Color(0xFF8D6E63)
    }
    // The accessibility label is the event type's enum constant name.
    Icon(imageVector = icon, contentDescription = event.type.name, modifier = Modifier.size(12.dp), tint = tint)
}
