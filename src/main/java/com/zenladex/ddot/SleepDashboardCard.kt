/*
 * Builds a sleep wellness card in Compose from a SleepDashboardState, and turns either a
 * SleepWellnessCardState or a WellnessRecord into that state. Data moves in one direction: a
 * mapper fills the state with English display strings, and SleepDashboardCard splits it among the
 * header, the four metric rings, the selected-metric detail row, the bed/wake chips and the log
 * button. The card keeps two pieces of state: which ring is selected, and one Animatable per ring,
 * which a LaunchedEffect restarts whenever the metrics change. The pure helpers progressFor and
 * isWarning feed both the rings and the detail row, so the two always agree on fill and warning
 * colour. English texts are swapped for string resources only at display time, by matching the
 * exact wording the mappers produce.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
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
import androidx.compose.ui.graphics.vector.ImageVector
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

private val SleepInk = Color(0xFF1A1C24)

private val SleepMuted = Color(0xFF737A8A)

private val SleepPrimary = Color(0xFF087BAC)

private val SleepSoftLavender = Color(0xFFF5F0FC)

/**
 * Colour used in place of a metric's own accent and gradient whenever isWarning is true for that
 * metric.
 */
private val SleepWarning = Color(0xFFEB6138)

/**
 * Sleep wellness card with two log-card sections:
 * (1) metric pies + data including Bed/Wake; (2) Log sleep CTA.
 */
@Composable
fun SleepDashboardCard(
    state: SleepDashboardState,
    isLoading: Boolean = false,
    onLogSleep: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The selection is keyed on hasRecentLog, so it returns to the duration ring whenever the card
    // switches between the logged and empty states.
    var selectedPie by remember(state.hasRecentLog) { mutableStateOf(SleepPieKind.DURATION) }
    // There is one Animatable per ring, created once and kept across recompositions. Reading its
    // value during composition makes the chips recompose on every animation frame.
    val animations = remember { SleepPieKind.entries.associateWith { Animatable(0f) } }

    // All four metric inputs are joined into one key string, so a change to any of them restarts
    // the effect. A restart cancels the child launches still running from the previous key.
    LaunchedEffect(
        key1 = "${state.durationMinutes}|${state.sleepQuality}|${state.nightWakeupsCount}|${state.deepPercent}",
        key2 = state.hasRecentLog,
    ) {
        if (state.hasRecentLog) {
            // Snapping to zero first makes every data change replay the fill from empty instead of
            // animating from the old value.
            SleepPieKind.entries.forEach { kind -> animations[kind]?.snapTo(0f) }
            SleepPieKind.entries.forEachIndexed { index, kind ->
                launch {
                    // This staggers the rings by 90 ms each in entry order, at 0, 90, 180 and 270
                    // ms, so they fill one after another.
                    delay(index * 90L)
                    // The easing's second control point has a y above 1, so each arc briefly
                    // sweeps past its target before settling.
                    animations[kind]?.animateTo(
                        targetValue = progressFor(kind, state),
                        animationSpec = tween(
                            durationMillis = 950,
                            easing = CubicBezierEasing(0.34f, 1.12f, 0.64f, 1f),
                        ),
                    )
                }
            }
        } else {
            // Without a recent log the rings are zeroed, so stale progress is not shown if logged
            // data comes back later.
            SleepPieKind.entries.forEach { kind -> animations[kind]?.snapTo(0f) }
        }
    }

    // A Box is used so the optional detail arrow can sit over the top-end corner of the column
    // content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SleepHeader(state = state)

            // Loading takes priority over the data state: the spinner replaces both the rings and
            // the empty message.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = SleepPrimary,
                        strokeWidth = 3.dp,
                    )
                }
            } else if (state.hasRecentLog) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip gets weight 1, so the four rings share the row width equally.
                    SleepPieKind.entries.forEach { kind ->
                        SleepPieChip(
                            kind = kind,
                            progress = animations[kind]?.value ?: 0f,
                            centerText = centerText(kind, state),
                            isSelected = selectedPie == kind,
                            isWarning = isWarning(kind, state),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // The detail row follows selectedPie, which the chips' onClick updates.
                SleepSelectedDetail(
                    kind = selectedPie,
                    state = state,
                )
                SleepBedWakeRow(state = state)
            } else {
                Text(
                    text = stringResource(R.string.wellness_sleep_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = SleepSoftLavender.copy(alpha = 0.7f),
                            shape = RoundedCornerShape(16.dp),
                        )
                        .padding(16.dp),
                    color = SleepMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The log button appears in every branch, including while loading and when there is no
            // data.
            SleepLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogSleep,
            )
        }
        // The arrow is drawn only when a detail callback is given. The 36 dp circle is the
        // clickable area around an 18 dp icon.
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
                    imageVector = Icons.Filled.ArrowOutward,
                    contentDescription = stringResource(R.string.wellness_cd_sleep_details),
                    modifier = Modifier.size(18.dp),
                    tint = SleepInk,
                )
            }
        }
    }
}

/**
 * Header with the title, the log-count subtitle, and optional bedtime and status pills next to a
 * fixed illustration.
 */
@Composable
private fun SleepHeader(state: SleepDashboardState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = stringResource(R.string.wellness_sleep_title),
                    color = SleepInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = localizeWellnessLogSubtitleEnglish(state.logCountSubtitle),
                    color = SleepMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "—" is the placeholder the mappers use for a missing or unparsable time, so the
                // bedtime pill is hidden in that case.
                if (state.hasRecentLog && state.bedTime != "—") {
                    Row(
                        modifier = Modifier
                            .background(
                                SleepPrimary.copy(alpha = 0.10f),
                                RoundedCornerShape(50),
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.DarkMode,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = SleepPrimary,
                        )
                        Text(
                            text = state.bedTime,
                            color = SleepPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Background colour is chosen by comparing the raw English status before
                // localization, so the text must be exactly "Needs rest" to get the first colour.
                if (state.hasRecentLog) {
                    Text(
                        text = localizeWellnessStatusChip(state.statusTitle),
                        modifier = Modifier
                            .background(
                                color = if (state.statusTitle == "Needs rest") Color(0xFFFFF0E6) else Color(0xFFF0FAF2),
                                shape = RoundedCornerShape(50),
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = SleepInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Image(
            painter = painterResource(R.drawable.sleep_model),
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
 * A single tappable ring. Its fill comes from the animated progress, and it is restyled when
 * selected or in warning.
 */
@Composable
private fun SleepPieChip(
    kind: SleepPieKind,
    progress: Float,
    centerText: String,
    isSelected: Boolean,
    isWarning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A warning replaces both the accent and the ring gradient, so the chip, its label and the
    // detail row all turn to the warning colour together.
    val accent = if (isWarning) SleepWarning else kind.accent
    val colors = if (isWarning) {
        listOf(Color(0xFFFFB873), SleepWarning)
    } else {
        kind.gradient
    }

    // The selection background and border come before clickable and padding, so they fill the
    // whole clipped 14 dp rounded area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .then(
                if (isSelected) {
                    Modifier
                        .background(accent.copy(alpha = 0.08f))
                        .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
                } else {
                    Modifier
                },
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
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
                    .background(accent.copy(alpha = if (isSelected) 0.12f else 0.05f), CircleShape),
            )
            Canvas(modifier = Modifier.size(54.dp)) {
                val stroke = 6.dp.toPx()
                // A full 360° faint track is drawn under the progress arc.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // At zero progress only the track is drawn.
                if (progress > 0f) {
                    // The sweep gradient starts at 3 o'clock. Rotating the canvas by -90° moves
                    // both the arc start and the gradient seam to 12 o'clock, so the colours run
                    // clockwise from the top.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(
                                colors = colors + colors.last(),
                            ),
                            startAngle = 0f,
                            sweepAngle = 360f * progress.coerceAtLeast(0.001f),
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
                maxLines = 1,
            )
        }
        Text(
            text = kind.localizedTitle(),
            color = if (isSelected || isWarning) accent else SleepMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Expanded view of the selected metric: title, formatted value and a hint pushed to the right
 * edge, coloured with the same warning rule as its ring.
 */
@Composable
private fun SleepSelectedDetail(
    kind: SleepPieKind,
    state: SleepDashboardState,
) {
    val accent = if (isWarning(kind, state)) SleepWarning else kind.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(10.dp),
            contentAlignment = Alignment.Center,
        ) {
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
            color = SleepInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = detailValue(kind, state),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The spacer takes the leftover width, so the hint sits right-aligned.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = detailHint(kind, state),
            color = if (isWarning(kind, state)) accent else SleepMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Two equal-width chips showing the formatted bed and wake times with fixed captions.
 */
@Composable
private fun SleepBedWakeRow(state: SleepDashboardState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SleepBedWakeChip(
            title = stringResource(R.string.wellness_sleep_bed),
            value = state.bedTime,
            caption = stringResource(R.string.wellness_sleep_last_night),
            icon = Icons.Filled.NightsStay,
            modifier = Modifier.weight(1f),
        )
        SleepBedWakeChip(
            title = stringResource(R.string.wellness_sleep_wake),
            value = state.wakeTime,
            caption = stringResource(R.string.wellness_sleep_this_morning),
            icon = Icons.Filled.WbSunny,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Chip layout: an icon beside a three-line column with the title, a bold value and a caption.
 */
@Composable
private fun SleepBedWakeChip(
    title: String,
    value: String,
    caption: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(SleepSoftLavender, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SleepPrimary,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = SleepMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = value,
                color = SleepInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                text = caption,
                color = SleepMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-width call-to-action row. The whole clipped area is clickable and calls onLogSleep through
 * onClick.
 */
@Composable
private fun SleepLogButton(
    title: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SleepPrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Add,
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
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }
}

/**
 * Maps each metric to a ring fill between 0 and 1. Duration is full at 480 minutes, quality at 10,
 * wakeups at 5, and deep sleep at 100 percent. For example, 390 minutes gives 0.8125, 12 wakeups
 * is clamped to 1, and a null quality counts as 0.
 */
internal fun progressFor(kind: SleepPieKind, state: SleepDashboardState): Float {
    return when (kind) {
        SleepPieKind.DURATION -> (state.durationMinutes / 480f).coerceIn(0f, 1f)
        SleepPieKind.QUALITY -> ((state.sleepQuality ?: 0) / 10f).coerceIn(0f, 1f)
        SleepPieKind.WAKEUPS -> (state.nightWakeupsCount / 5f).coerceIn(0f, 1f)
        SleepPieKind.DEEP -> (state.deepPercent / 100f).coerceIn(0f, 1f)
    }
}

private fun centerText(kind: SleepPieKind, state: SleepDashboardState): String {
    // The ring label is the fill as a whole percent, truncated rather than rounded: 0.8125 becomes
    // 81.25 and is shown as "81%". For wakeups this is a share of 5, not a count, so 2 wakeups
    // shows "40%".
    val value = (progressFor(kind, state) * 100f).toInt()
    return "$value%"
}

/**
 * Warning rules: duration from 1 to 359 minutes, quality from 1 to 5, two or more wakeups, and
 * deep sleep from 1 to 14 percent. A zero duration, quality or deep value is treated as missing
 * rather than as a warning, but zero wakeups is a real value.
 */
private fun isWarning(kind: SleepPieKind, state: SleepDashboardState): Boolean {
    return when (kind) {
        SleepPieKind.DURATION -> state.durationMinutes in 1..359
        SleepPieKind.QUALITY -> (state.sleepQuality ?: 0) in 1..5
        SleepPieKind.WAKEUPS -> state.nightWakeupsCount >= 2
        SleepPieKind.DEEP -> state.deepPercent in 1..14
    }
}

/**
 * Text for the detail row's value. Each branch returns a preformatted string from the state,
 * except wakeups, which is localized here.
 */
@Composable
private fun detailValue(kind: SleepPieKind, state: SleepDashboardState): String {
    return when (kind) {
        SleepPieKind.DURATION -> state.timeAsleep
        SleepPieKind.QUALITY -> state.qualityScore
        SleepPieKind.WAKEUPS -> localizeWakeupsDisplay(state.nightWakeupsText, state.nightWakeupsCount)
        // Uses the duration text of the stage whose id is "deep" if there is one, and otherwise
        // falls back to the bare percentage, for example "18%".
        SleepPieKind.DEEP -> state.stages.firstOrNull { it.id == "deep" }?.durationText
            ?: "${state.deepPercent}%"
    }
}

/**
 * Short verdict for the detail row. For duration and deep sleep, the thresholds are checked from
 * the highest down.
 */
@Composable
private fun detailHint(kind: SleepPieKind, state: SleepDashboardState): String {
    return when (kind) {
        // 420 or more minutes is solid, 360 to 419 is okay, and anything lower, including 0, is
        // too short. The 360 cut-off matches the warning range in isWarning.
        SleepPieKind.DURATION -> when {
            state.durationMinutes >= 420 -> stringResource(R.string.wellness_sleep_hint_solid)
            state.durationMinutes >= 360 -> stringResource(R.string.wellness_sleep_hint_okay)
            else -> stringResource(R.string.wellness_sleep_hint_too_short)
        }
        SleepPieKind.QUALITY -> localizeSleepQualityLabel(state.qualityLabel)
        // 0 wakeups is uninterrupted, 1 is a light disruption, and any other count, negatives
        // included, falls to restless.
        SleepPieKind.WAKEUPS -> when (state.nightWakeupsCount) {
            0 -> stringResource(R.string.wellness_sleep_hint_uninterrupted)
            1 -> stringResource(R.string.wellness_sleep_hint_light_disrupt)
            else -> stringResource(R.string.wellness_sleep_hint_restless)
        }
        // 20 percent or more is good, 15 to 19 is fair, and everything lower is low. The low band
        // matches the 1 to 14 warning range, plus 0.
        SleepPieKind.DEEP -> when {
            state.deepPercent >= 20 -> stringResource(R.string.wellness_sleep_hint_good_deep)
            state.deepPercent >= 15 -> stringResource(R.string.wellness_sleep_hint_fair_deep)
            else -> stringResource(R.string.wellness_sleep_hint_low_deep)
        }
    }
}

/** Replaces the English log-count subtitles with localized strings; other text is returned as is. */
@Composable
private fun localizeWellnessLogSubtitleEnglish(text: String): String {
    // Only the plural form is matched by pattern, after trimming. For example, "3 logs in the last
    // 24 hours" yields group "3", which is passed as the format argument. The two fixed phrases
    // must match exactly, untrimmed, and they are the strings the mappers below produce.
    val manyMatch = Regex("^(\\d+) logs in the last 24 hours$").matchEntire(text.trim())
    return when {
        text == "No logs in the last 24 hours" -> stringResource(R.string.wellness_logs_none_24h)
        text == "1 log in the last 24 hours" -> stringResource(R.string.wellness_logs_one_24h)
        manyMatch != null -> stringResource(R.string.wellness_logs_many_24h, manyMatch.groupValues[1].toInt())
        else -> text
    }
}

/**
 * A placeholder or blank text passes through unchanged. Otherwise the incoming text is ignored and
 * a localized string is built from the count alone.
 */
@Composable
private fun localizeWakeupsDisplay(text: String, count: Int): String =
    if (text != "—" && text.isNotBlank()) localizeWakeupsText(count) else text

/**
 * Localized label for each ring. Because the when has no else, any new enum entry must add its own
 * resource here.
 */
@Composable
private fun SleepPieKind.localizedTitle(): String =
    when (this) {
        SleepPieKind.DURATION -> stringResource(R.string.wellness_sleep_pie_sleep)
        SleepPieKind.QUALITY -> stringResource(R.string.wellness_sleep_pie_quality)
        SleepPieKind.WAKEUPS -> stringResource(R.string.wellness_sleep_pie_wakeups)
        SleepPieKind.DEEP -> stringResource(R.string.wellness_sleep_pie_deep)
    }

/** Dashboard state derived from the first record card. */
fun SleepWellnessCardState.toSleepDashboardState(): SleepDashboardState {
    // These English subtitles are built to match localizeWellnessLogSubtitleEnglish exactly, which
    // turns them back into resources at display time.
    val subtitle = when (twentyFourHourLogCount) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$twentyFourHourLogCount logs in the last 24 hours"
    }
    // Only the first record card is used. Without one, the state carries just the subtitle, a
    // prompt status and the action title, and every other field keeps its default.
    val latest = recordCards.firstOrNull()
        ?: return SleepDashboardState(
            logCountSubtitle = subtitle,
            statusTitle = "Log your night",
            actionTitle = actionTitle,
        )
    return SleepDashboardPresentation.make(
        subtitle = subtitle,
        bedTime = latest.bedShort,
        wakeTime = latest.wakeShort,
        durationText = latest.durationText,
        sleepQuality = latest.sleepQuality,
        nightAwakenings = latest.nightAwakenings ?: 0,
        actionTitle = actionTitle,
    )
}

/** Maps a [WellnessRecord] sleep log to the dashboard. */
fun WellnessRecord.toSleepDashboardState(logCount24h: Int = 1): SleepDashboardState {
    // This repeats the subtitle wording of the card-state mapper so both paths localize the same
    // way. If logCount24h is omitted it defaults to 1.
    val logSubtitle = when (logCount24h) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$logCount24h logs in the last 24 hours"
    }

    val sleepText = data?.sleepTime
    val wakeText = data?.wakeTime
    // Both timestamps are parsed as API UTC values. If either is missing or unparsable, the
    // duration falls back to "—".
    val bed = AppDateTime.parseApiUtc(sleepText)
    val wake = AppDateTime.parseApiUtc(wakeText)
    val durationText = if (bed != null && wake != null) {
        // The gap in milliseconds is divided into whole minutes, so truncation drops any leftover
        // seconds. For example, a 07:00 wake and a 23:30 bed on the same date give -990, which
        // becomes 450 after adding 1440.
        var minutes = ((wake.time - bed.time) / (60 * 1000)).toInt()
        // A wake time before the bed time means the night crossed midnight.
        if (minutes < 0) minutes += 24 * 60
        // A zero result, meaning bed and wake fall in the same minute, is shown as "—" rather than
        // as zero minutes.
        if (minutes > 0) SleepDashboardPresentation.formatMinutes(minutes) else "—"
    } else {
        "—"
    }

    // Bed and wake are formatted with "h:mm a" in Locale.US, so the AM/PM marker is always
    // English. "—" is returned when a value cannot be formatted, which is what the header's
    // bedtime check expects.
    return SleepDashboardPresentation.make(
        subtitle = logSubtitle,
        bedTime = AppDateTime.formatApiUtc(sleepText, "h:mm a", "—", Locale.US),
        wakeTime = AppDateTime.formatApiUtc(wakeText, "h:mm a", "—", Locale.US),
        durationText = durationText,
        sleepQuality = data?.sleepQuality,
        nightAwakenings = data?.nightAwakenings ?: 0,
        actionTitle = "Log sleep",
    )
}
