/*
 * Renders a steps card with a title and period subtitle, a period picker, an animated step total,
 * a bar chart or loading spinner, and a tappable sync row. The caller supplies the data, the
 * loading and syncing flags and the sync callback; the card itself holds only the chosen period.
 * Changing that period recomputes the displayed total, subtitle, bar list and empty message from
 * StepsDashboardState on the next recomposition. While loading, a spinner replaces only the chart
 * area, so the header and footer keep their place. The chart gets its y maximum from the bars,
 * draws gridlines and scaled bars on a Canvas, and lays text out in equal-weight cells that line
 * up with the canvas columns.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * StepsAccent colours both the big total and the bars. StepsBlue is used for the loading spinner,
 * the sync tile and the trailing arrow.
 */
private val StepsInk = Color(0xFF1A1C24)
private val StepsMuted = Color(0xFF737986)
private val StepsAccent = Color(0xFFFA6129)
private val StepsPickerBg = Color(0xFFEDEEF2)
private val StepsBlue = Color(0xFF0A6BA3)
private val StepsActionBg = Color(0xFFF0F7FF)
/**
 * Used as the footer clip, so both its background and its press ripple follow the 16dp corners.
 */
private val StepsDetailShape = RoundedCornerShape(16.dp)

/**
 * initialPeriod is read only on the first composition, because the remember below has no key.
 * Passing a different value later does not move the selection.
 */
@Composable
fun StepsDashboardCard(
    state: StepsDashboardState,
    isLoading: Boolean = false,
    isSyncing: Boolean = false,
    onSync: () -> Unit,
    modifier: Modifier = Modifier,
    initialPeriod: StepsPeriod = StepsPeriod.Week,
) {
    // Because this uses plain remember rather than a saveable state, the choice is lost when the
    // card leaves composition or the activity is recreated.
    var selectedPeriod by remember { mutableStateOf(initialPeriod) }
    val displayedSteps = state.displayedSteps(selectedPeriod)
    // This tweens over 400 ms from the number now shown to the new target whenever displayedSteps
    // changes. For example, switching from a total of 5,000 to 35,000 counts up through the values
    // in between. On first composition it starts at the target, so nothing animates.
    val animatedSteps by animateFloatAsState(
        targetValue = displayedSteps.toFloat(),
        animationSpec = tween(durationMillis = 400),
        label = "steps-count",
    )

    // The rectangle shape and zero elevation make the card a flat white block. All spacing comes
    // from the inner 18dp column.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.home_steps_title),
                    color = StepsInk,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The raw subtitle from the state is passed through localizeStepsPeriodSubtitle
                // together with the selected period.
                Text(
                    text = localizeStepsPeriodSubtitle(
                        selectedPeriod,
                        state.periodSubtitle(selectedPeriod),
                    ),
                    color = StepsMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The picker writes selectedPeriod directly. That state change recomposes the whole
            // card with the new period.
            StepsPeriodPicker(
                period = selectedPeriod,
                onSelect = { selectedPeriod = it },
            )

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The animated float is rounded to an Int each frame, so the formatter only
                    // ever receives whole counts.
                    Text(
                        text = formatStepsFullCount(animatedSteps.roundToInt()),
                        color = StepsAccent,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.home_steps_unit),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = StepsMuted,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    text = localizeStepsSource(state.sourceText),
                    color = StepsMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The spinner box uses the same 180dp height as the chart, so the layout does not jump
            // when loading finishes.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = StepsBlue)
                }
            } else {
                // Today is built here as a single bar from todaySteps, while week and month bars
                // come from the state's helpers. Because this when is an expression with no else
                // branch, a new StepsPeriod entry must get a branch here and in the one below it.
                val bars = when (selectedPeriod) {
                    StepsPeriod.Today -> listOf(
                        StepsBarDatum(
                            id = "today",
                            label = stringResource(R.string.home_steps_today),
                            steps = state.todaySteps,
                        ),
                    )
                    StepsPeriod.Week -> state.weekBarData()
                    StepsPeriod.Month -> state.monthBarData()
                }
                val emptyText = when (selectedPeriod) {
                    StepsPeriod.Today -> stringResource(R.string.home_steps_empty_today)
                    StepsPeriod.Week -> stringResource(R.string.home_steps_empty_week)
                    StepsPeriod.Month -> stringResource(R.string.home_steps_empty_month)
                }
                StepsPeriodBarsChart(
                    bars = bars,
                    emptyText = emptyText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                )
            }

            StepsSyncFooter(
                actionTitle = localizeStepsActionTitle(isSyncing, state.actionTitle),
                isSyncing = isSyncing,
                onSync = onSync,
            )
        }
    }
}

/**
 * Shows one equal-weight segment per StepsPeriod entry, in declaration order. The selected segment
 * is raised and whitened.
 */
@Composable
private fun StepsPeriodPicker(
    period: StepsPeriod,
    onSelect: (StepsPeriod) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(StepsPickerBg, CircleShape)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        StepsPeriod.entries.forEach { p ->
            val selected = p == period
            Text(
                text = localizeStepsPeriod(p),
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (selected) {
                            // The shadow is applied before clip so it is drawn outside the clipped
                            // pill. Clip comes before background and clickable so the fill and
                            // ripple are round. Padding comes last, so the whole padded area is
                            // tappable.
                            Modifier.shadow(
                                elevation = 2.dp,
                                shape = CircleShape,
                                spotColor = Color.Black.copy(alpha = 0.08f),
                            )
                        } else {
                            Modifier
                        },
                    )
                    .clip(CircleShape)
                    .background(if (selected) Color.White else Color.Transparent)
                    .clickable { onSelect(p) }
                    .padding(vertical = 9.dp),
                color = if (selected) StepsInk else StepsMuted,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws bars scaled against a shared maximum, with y labels on the left and x labels beneath. The
 * label column and the canvas share a 132dp height so the labels align with the gridlines.
 */
@Composable
private fun StepsPeriodBarsChart(
    bars: List<StepsBarDatum>,
    emptyText: String,
    modifier: Modifier = Modifier,
) {
    // An empty list or an all-zero list shows emptyText instead of axes. Any nonzero value,
    // negative included, counts as data.
    val hasData = bars.any { it.steps != 0 }
    if (!hasData) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = emptyText,
                color = StepsMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        return
    }

    val yMax = stepsChartYMax(bars)
    // Integer division halves the maximum. For example, yMax 10001 gives labels 0, 5000 and 10001.
    val yLabels = listOf(0, yMax / 2, yMax)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With SpaceBetween, the first label sits at the top edge and the last at the bottom,
        // matching gridlines at y=0 and y=chartHeight. The list is reversed so the maximum is on
        // top.
        Column(
            modifier = Modifier
                .width(36.dp)
                .height(132.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            yLabels.reversed().forEach { value ->
                Text(
                    text = formatStepsFullCount(value),
                    color = StepsMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(132.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Canvas(modifier = Modifier.matchParentSize()) {
                    val chartHeight = size.height
                    val chartWidth = size.width

                    yLabels.forEach { value ->
                        val fraction = if (yMax == 0) 0f else value.toFloat() / yMax
                        val y = (1f - fraction) * chartHeight
                        drawLine(
                            color = StepsMuted.copy(alpha = 0.2f),
                            start = Offset(0f, y),
                            end = Offset(chartWidth, y),
                            strokeWidth = 0.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
                        )
                    }

                    // coerceAtLeast(1) keeps the division defined even without bars. For example,
                    // a width of 280px and 7 bars gives 40px columns with 22px bars centred at 20,
                    // 60, 100 and so on.
                    val columnWidth = chartWidth / bars.size.coerceAtLeast(1)
                    val barWidth = columnWidth * 0.55f
                    bars.forEachIndexed { index, datum ->
                        val barHeight = if (yMax == 0) 0f else (datum.steps.toFloat() / yMax) * chartHeight
                        val centerX = index * columnWidth + columnWidth / 2f
                        drawRoundRect(
                            color = StepsAccent,
                            topLeft = Offset(
                                centerX - barWidth / 2f,
                                chartHeight - barHeight,
                            ),
                            size = Size(barWidth, barHeight.coerceAtLeast(0f)),
                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                        )
                        // Dividers are drawn only between columns, at each column's left edge from
                        // the second column on, so the outer edges stay clear.
                        if (index > 0) {
                            val dividerX = index * columnWidth
                            drawLine(
                                color = StepsMuted.copy(alpha = 0.15f),
                                start = Offset(dividerX, 0f),
                                end = Offset(dividerX, chartHeight),
                                strokeWidth = 0.5.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f)),
                            )
                        }
                    }
                }
            }
            // Each label takes weight 1f across the same full width as the canvas. Label i is
            // therefore centred under bar i.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                bars.forEach { datum ->
                    Text(
                        text = datum.label,
                        modifier = Modifier.weight(1f),
                        color = StepsMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Row that starts a sync through onSync. It shows a spinner and ignores taps while isSyncing is
 * true.
 */
@Composable
private fun StepsSyncFooter(
    actionTitle: String,
    isSyncing: Boolean,
    onSync: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(StepsDetailShape)
            .background(StepsActionBg)
            .clickable(enabled = !isSyncing, onClick = onSync)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(StepsBlue, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The small white spinner replaces the refresh icon inside the blue tile, so the tile
            // keeps its size in both states.
            if (isSyncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Both icons have no content description. The title text beside them carries the
                // meaning for accessibility.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = actionTitle,
                color = StepsInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = stringResource(R.string.home_steps_sync_helper),
                color = StepsMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = StepsBlue,
        )
    }
}
