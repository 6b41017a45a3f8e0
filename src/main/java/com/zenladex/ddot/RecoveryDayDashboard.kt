/*
 * Builds and draws a recovery dashboard card from one day's work, sitting, water and mental
 * values. Two mappers produce a RecoveryDayDashboardState, one from a RecoveryWellnessCardState's
 * first record card and one from a WellnessRecord; both turn missing numbers into zero and compute
 * an English praise title. RecoveryDayDashboardCard shows a header, one animated ring chip per
 * RecoveryPieKind, a detail row for the selected kind and a log button. The ring fill and its
 * percentage both come from recoveryProgress, while colours and hints come from recoveryIsWarning
 * and the hint helpers, so each threshold lives in exactly one function.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val RecoveryInk = Color(0xFF1A1C24)
private val RecoveryMuted = Color(0xFF737A8A)
private val RecoveryPrimary = Color(0xFF087BAC)
/**
 * Replaces a kind's own accent and gradient in the chips and the detail row whenever
 * recoveryIsWarning returns true for that kind.
 */
private val RecoveryWarning = Color(0xFFEB6138)

/**
 * Composable because stringResource resolves against the current configuration, so the title
 * follows the device language.
 */
@Composable
private fun RecoveryPieKind.localizedTitle(): String = when (this) {
    RecoveryPieKind.WORK -> stringResource(R.string.wellness_recovery_pie_work)
    RecoveryPieKind.SITTING -> stringResource(R.string.wellness_recovery_pie_sitting)
    RecoveryPieKind.WATER -> stringResource(R.string.wellness_recovery_pie_water)
    RecoveryPieKind.MENTAL -> stringResource(R.string.wellness_recovery_pie_mental)
}

/**
 * Uses only the first record card; with no cards it returns a state carrying just the log count
 * and action title, and every other field keeps its default.
 */
fun RecoveryWellnessCardState.toRecoveryDayDashboardState(): RecoveryDayDashboardState {
    val ui = recordCards.firstOrNull() ?: return RecoveryDayDashboardState(
        logCount24h = twentyFourHourLogCount,
        actionTitle = actionTitle,
    )
    // Null values become zero before the praise title is computed, so an all-null card gives work
    // 0, sitting 0, mental 0 and water 0.0, which fails only the water test and yields "Solid
    // day".
    val work = ui.workHours ?: 0
    val sitting = ui.sittingHours ?: 0
    val mental = ui.mentalExhaustion ?: 0
    val water = ui.waterLiters ?: 0.0
    return RecoveryDayDashboardState(
        logCount24h = twentyFourHourLogCount,
        praiseTitle = recoveryPraiseTitle(work, sitting, mental, water),
        timeText = ui.timeText.splitRecoveryTimeLabel(),
        workHours = work,
        sittingHours = sitting,
        waterLiters = water,
        mentalScore = mental,
        actionTitle = actionTitle,
    )
}

/**
 * The log count defaults to 1 because a record is being shown; actionTitle is not passed, so it
 * keeps the state's default.
 */
fun WellnessRecord.toRecoveryDayDashboardState(logCount24h: Int = 1): RecoveryDayDashboardState {
    val work = data?.workHours ?: 0
    val sitting = data?.sittingHours ?: 0
    val mental = data?.mentalExhaustion ?: 0
    val water = data?.waterIntakeLiters ?: 0.0
    return RecoveryDayDashboardState(
        logCount24h = logCount24h,
        praiseTitle = recoveryPraiseTitle(work, sitting, mental, water),
        timeText = AppDateTime.formatApiUtc(recordedAt, "h:mm a", "—", Locale.US),
        workHours = work,
        sittingHours = sitting,
        waterLiters = water,
        mentalScore = mental,
    )
}

@Composable
fun RecoveryDayDashboardCard(
    state: RecoveryDayDashboardState,
    isLoading: Boolean = false,
    onLogRecovery: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The selected chip resets to WORK whenever hasLog flips, so a newly logged day always opens
    // on work.
    var selectedPie by remember(state.hasLog) { mutableStateOf(RecoveryPieKind.WORK) }
    // One Animatable per kind, remembered without a key so the same instances survive state
    // changes; only the effect below moves them.
    val progress = remember { RecoveryPieKind.entries.associateWith { Animatable(0f) } }

    // Restarts the pie animations whenever any of the four values changes.
    LaunchedEffect("${state.workHours}|${state.sittingHours}|${state.waterLiters}|${state.mentalScore}") {
        // Snapping every ring to 0 first makes each restart grow from empty instead of from the
        // previous value.
        RecoveryPieKind.entries.forEach { kind ->
            progress[kind]?.snapTo(0f)
        }
        // Each child coroutine belongs to the effect's scope, so a key change cancels animations
        // still running. The delay staggers the rings: index 0 starts at once, index 3 after 210
        // ms, each taking 740 ms.
        RecoveryPieKind.entries.forEachIndexed { index, kind ->
            launch {
                delay((index * 70).toLong())
                progress[kind]?.animateTo(
                    targetValue = recoveryProgress(kind, state),
                    animationSpec = tween(
                        durationMillis = 740,
                        easing = FastOutSlowInEasing,
                    ),
                )
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            RecoveryHeader(state)
            // While loading, a 150 dp spinner replaces the chips and the detail row; the header
            // and log button stay visible.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = RecoveryPrimary,
                        strokeWidth = 3.dp,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RecoveryPieKind.entries.forEach { kind ->
                        RecoveryPieChip(
                            kind = kind,
                            progress = progress[kind]?.value ?: 0f,
                            centerText = recoveryCenterText(kind, state),
                            selected = selectedPie == kind,
                            warning = recoveryIsWarning(kind, state),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Shows the chip chosen by the most recent tap; it recomposes from the same state,
                // so its colours match that chip.
                RecoverySelectedDetail(selectedPie, state)
            }
            RecoveryLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogRecovery,
            )
        }

        // The detail arrow is drawn only when a handler is given. It is placed last in the Box, so
        // it sits at the top end above the header image and receives taps first there.
        if (onOpenDetail != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onOpenDetail),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowOutward,
                    contentDescription = stringResource(R.string.wellness_cd_recovery_details),
                    modifier = Modifier.size(18.dp),
                    tint = RecoveryInk,
                )
            }
        }
    }
}

@Composable
private fun RecoveryHeader(state: RecoveryDayDashboardState) {
    // The subtitle text depends only on the 24-hour log count, so it shows even when no log
    // exists.
    val subtitle = localizeWellnessRecoverySubtitle(state.logCount24h)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = stringResource(R.string.wellness_recovery_title),
                    color = RecoveryInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = subtitle,
                    color = RecoveryMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
            // The time pill and praise chip appear only for a logged day; without a log the header
            // shows just title, subtitle and image.
            if (state.hasLog) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "—" is the fallback the WellnessRecord mapper writes when recordedAt can't
                    // be formatted, so an unknown time hides the pill rather than showing a dash.
                    if (state.timeText != "—") {
                        Row(
                            modifier = Modifier
                                .background(RecoveryPrimary.copy(alpha = 0.10f), RoundedCornerShape(50))
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.AccessTime,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = RecoveryPrimary,
                            )
                            Text(
                                text = state.timeText,
                                color = RecoveryPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // The label is localized, but the background test below compares the raw
                    // English praiseTitle. It therefore must equal the else branch of
                    // recoveryPraiseTitle exactly, or every day gets the green tint.
                    val praiseLabel = localizeWellnessStatusChip(state.praiseTitle)
                    Text(
                        text = praiseLabel,
                        modifier = Modifier
                            .background(
                                if (state.praiseTitle == "Room to recover") Color(0xFFFFF0E6) else Color(0xFFF0FAF2),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = RecoveryInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // The end padding keeps the figure clear of the detail arrow that RecoveryDayDashboardCard
        // overlays at the top end.
        Image(
            painter = painterResource(id = R.drawable.recovery_day_model),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 22.dp)
                .width(84.dp)
                .height(92.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Draws one ring with its percentage and title. Tapping it reports the kind to the parent, which
 * owns the selection.
 */
@Composable
private fun RecoveryPieChip(
    kind: RecoveryPieKind,
    progress: Float,
    centerText: String,
    selected: Boolean,
    warning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A warning swaps both the flat accent and the ring gradient, so track, fill, centre text and
    // label all turn orange together.
    val accent = if (warning) RecoveryWarning else kind.accent
    val gradient = if (warning) listOf(Color(0xFFFFB873), RecoveryWarning) else kind.gradient
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .then(
                if (selected) Modifier
                    .background(accent.copy(alpha = 0.08f))
                    .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
                else Modifier,
            )
            .clickable(
                onClick = onClick,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.size(62.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .background(accent.copy(alpha = if (selected) 0.12f else 0.05f), CircleShape),
            )
            // The 54 dp canvas sits inside the 62 dp tinted circle, leaving a 4 dp margin on each
            // side for the 6 dp stroke.
            Canvas(modifier = Modifier.size(54.dp)) {
                val stroke = 6.dp.toPx()
                // The faint full-circle track is always drawn, so a zero value still shows an
                // empty ring.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // Zero progress draws no fill; in particular, a round-capped arc of zero length
                // would still paint a dot.
                if (progress > 0f) {
                    // The sweep gradient starts at the 3 o'clock position. Rotating the canvas by
                    // -90° makes both the arc start and the gradient start at 12 o'clock.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(gradient + gradient.last()),
                            startAngle = 0f,
                            sweepAngle = progress.coerceAtLeast(0.001f) * 360f,
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round),
                        )
                    }
                }
            }
            Text(
                text = centerText,
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = kind.localizedTitle(),
            color = when {
                // The label takes the accent when selected or warning, so a warning ring stays
                // orange even when it isn't selected.
                selected || warning -> accent
                else -> RecoveryMuted
            },
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun RecoverySelectedDetail(
    kind: RecoveryPieKind,
    state: RecoveryDayDashboardState,
) {
    // Uses the same warning rule as the chips, so the detail colour always matches the selected
    // ring.
    val warning = recoveryIsWarning(kind, state)
    val accent = if (warning) RecoveryWarning else kind.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6 dp solid dot inside a 10 dp faint halo, both in the current accent.
        Box(modifier = Modifier.size(10.dp), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(accent.copy(alpha = 0.16f), CircleShape),
            )
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(accent, CircleShape),
            )
        }
        Text(
            text = kind.localizedTitle(),
            color = RecoveryInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = recoveryDetailValue(kind, state),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The spacer pushes the hint to the end of the row whatever the length of the title and
        // value.
        Spacer(Modifier.weight(1f))
        Text(
            text = recoveryDetailHint(kind, state),
            color = if (warning) accent else RecoveryMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Full-width primary button; the whole row is the tap target and forwards to onLogRecovery.
 */
@Composable
private fun RecoveryLogButton(
    title: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(RecoveryPrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
        Text(
            text = title,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}

/**
 * Rules are tried in order, and the returned English strings act as keys for
 * localizeWellnessStatusChip and the header tint. For example, work 6, sitting 7, mental 7 and
 * water 3.0 fail the first rule on mental > 6 and pass the second, giving "Solid day".
 */
fun recoveryPraiseTitle(
    work: Int,
    sitting: Int,
    mental: Int,
    water: Double,
): String = when {
    // All four limits must hold; sitting is strict (< 8), the others inclusive, so sitting 8
    // already drops to "Room to recover".
    work <= 7 && sitting < 8 && mental <= 6 && water >= 2.5 -> "Great job!"
    work <= 7 && sitting < 8 && mental <= 8 -> "Solid day"
    else -> "Room to recover"
}

/**
 * Water never warns. The other limits match the hint boundaries: work above 7 is "Too much work",
 * sitting from 5 is "Sitting is high" or worse, and mental above 6 is "Elevated".
 */
private fun recoveryIsWarning(kind: RecoveryPieKind, state: RecoveryDayDashboardState): Boolean = when (kind) {
    RecoveryPieKind.WORK -> state.workHours > 7
    RecoveryPieKind.SITTING -> state.sittingHours >= 5
    RecoveryPieKind.WATER -> false
    RecoveryPieKind.MENTAL -> state.mentalScore > 6
}

/**
 * Boundaries: 8 or more hours is too much, 4 to 7 is healthy, and 3 or fewer, including the zero
 * default, is light.
 */
fun recoveryWorkHint(workHours: Int): String = when {
    workHours > 7 -> "Too much work"
    workHours >= 4 -> "Healthy work time"
    else -> "Light work day"
}

/**
 * Checked from the top down, so 9 hours stops at "Too much sitting"; 0 to 2 hours counts as a good
 * movement day.
 */
fun recoverySittingHint(sittingHours: Int): String = when {
    sittingHours >= 8 -> "Too much sitting"
    sittingHours >= 5 -> "Sitting is high"
    sittingHours >= 3 -> "Moderate sitting"
    else -> "Good movement day"
}

/**
 * On track from 70% of the goal; with the default 4.0 L goal that is 2.8 L, so 2.7 L is "Below
 * goal".
 */
fun recoveryWaterHint(
    waterLiters: Double,
    waterGoalLiters: Double = 4.0,
): String = if (waterLiters >= waterGoalLiters * 0.7) "On track" else "Below goal"

/**
 * 6 or below is "Managed"; the boundary matches the mental warning in recoveryIsWarning.
 */
fun recoveryMentalHint(mentalScore: Int): String = if (mentalScore <= 6) "Managed" else "Elevated"

/**
 * Fractions for the rings: work and sitting out of 12 hours, mental out of 10, water out of the
 * goal. For example, 9 work hours gives 0.75 and 3.0 L of a 4.0 L goal also gives 0.75. Results
 * are clamped to 0..1.
 */
internal fun recoveryProgress(kind: RecoveryPieKind, state: RecoveryDayDashboardState): Float = when (kind) {
    RecoveryPieKind.WORK -> (state.workHours / 12f).coerceIn(0f, 1f)
    RecoveryPieKind.SITTING -> (state.sittingHours / 12f).coerceIn(0f, 1f)
    // The goal is floored at 0.1 L, so a zero or negative goal can't divide by zero; with that
    // floor, any intake of 0.1 L or more fills the ring.
    RecoveryPieKind.WATER -> (state.waterLiters / state.waterGoalLiters.coerceAtLeast(0.1))
        .toFloat()
        .coerceIn(0f, 1f)
    RecoveryPieKind.MENTAL -> (state.mentalScore / 10f).coerceIn(0f, 1f)
}

/**
 * Derived from the same clamped fraction as the ring, so 15 work hours shows "100%" and 3 sitting
 * hours shows "25%".
 */
private fun recoveryCenterText(kind: RecoveryPieKind, state: RecoveryDayDashboardState): String {
    return "${(recoveryProgress(kind, state) * 100).roundToInt()}%"
}

@Composable
private fun recoveryDetailValue(kind: RecoveryPieKind, state: RecoveryDayDashboardState): String = when (kind) {
    RecoveryPieKind.WORK -> stringResource(R.string.wellness_recovery_hours_value, state.workHours)
    RecoveryPieKind.SITTING -> stringResource(R.string.wellness_recovery_hours_value, state.sittingHours)
    RecoveryPieKind.WATER -> stringResource(R.string.wellness_recovery_water_value, state.waterLiters)
    RecoveryPieKind.MENTAL -> "${state.mentalScore}/10"
}

@Composable
private fun recoveryDetailHint(kind: RecoveryPieKind, state: RecoveryDayDashboardState): String = when (kind) {
    RecoveryPieKind.WORK -> localizeRecoveryWorkHint(state.workHours)
    RecoveryPieKind.SITTING -> localizeRecoverySittingHint(state.sittingHours)
    RecoveryPieKind.WATER -> localizeRecoveryWaterHint(state.waterLiters, state.waterGoalLiters)
    RecoveryPieKind.MENTAL -> localizeRecoveryMentalHint(state.mentalScore)
}

// Keeps only the part after the first comma, trimmed; labels without a comma are returned unchanged.
private fun String.splitRecoveryTimeLabel(): String = if (',' in this) substringAfter(',').trim() else this
