/*
 * Builds and renders a mood summary card for the wellness dashboard. Two mappers turn either a
 * MoodWellnessCardState or a raw WellnessRecord into a MoodDashboardState, and both derive the
 * status title with moodStatusTitle. MoodDashboardCard then draws a header, a row of four animated
 * ring chips, a detail strip for the selected chip, and a log button. Each chip's fill, centre
 * percentage, warning colour and hint come from small pure helpers keyed by MoodPieKind. Those
 * helpers must stay consistent, because the rings animate to the same moodProgress value that the
 * centre text prints.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.filled.Edit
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

import kotlinx.coroutines.launch

/**
 * Public colour for the primary accent; the other colours below are private to this card.
 */
val MoodPrimary = Color(0xFF087BAC)
private val MoodInk = Color(0xFF1A1C24)
private val MoodMuted = Color(0xFF737A8A)
private val MoodWarning = Color(0xFFEB6138)

/**
 * This when is used as an expression, so it must cover every MoodPieKind; adding a kind means
 * adding a string here and a branch in each of the kind-based helpers further down.
 */
@Composable
private fun MoodPieKind.localizedTitle(): String = when (this) {
    MoodPieKind.MOOD -> stringResource(R.string.wellness_mood_pie_mood)
    MoodPieKind.STRESS -> stringResource(R.string.wellness_mood_pie_stress)
    MoodPieKind.ENERGY -> stringResource(R.string.wellness_mood_pie_energy)
    MoodPieKind.CRAVINGS -> stringResource(R.string.wellness_mood_pie_cravings)
}

/**
 * Maps the card state to the dashboard state using only the first record card. With no cards it
 * returns a state that sets just the subtitle, the "Log your mood" status and the action title,
 * leaving every other field at its default.
 */
fun MoodWellnessCardState.toMoodDashboardState(): MoodDashboardState {
    // Count text is chosen by exact value: 0 and 1 get fixed wording, and any other value,
    // including a negative one, is interpolated as a plural.
    val subtitle = when (twentyFourHourLogCount) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$twentyFourHourLogCount logs in the last 24 hours"
    }
    val ui = recordCards.firstOrNull() ?: return MoodDashboardState(
        logCountSubtitle = subtitle,
        statusTitle = "Log your mood",
        actionTitle = actionTitle
    )
    // Blank values and the placeholders "—" and "--" all become "None", so hasCravings below is
    // false for them; for example "--" yields "None" and hasCravings is false.
    val craving = ui.cravings.takeIf { it.isNotBlank() && it != "—" && it != "--" } ?: "None"
    val state = MoodDashboardState(
        logCountSubtitle = subtitle,
        timeText = splitMoodTimeLabel(ui.timeText),
        moodName = ui.moodName,
        moodKey = ui.moodKey,
        stressLevel = ui.stressLevel,
        energyLevel = ui.energyLevel,
        cravingsText = craving,
        hasCravings = !craving.equals("none", ignoreCase = true),
        hasRecentLog = true,
        actionTitle = actionTitle
    )
    // Status is computed after construction because moodStatusTitle reads the finished state; copy
    // replaces only statusTitle.
    return state.copy(statusTitle = moodStatusTitle(state))
}

/**
 * Maps a single WellnessRecord. The logCount24h default of 1 assumes the record itself is the only
 * recent log. The action title is fixed to "Log mood" rather than taken from the caller.
 */
fun WellnessRecord.toMoodDashboardState(logCount24h: Int = 1): MoodDashboardState {
    val moodName = formatMoodToken(data?.mood)
    // formatMoodToken returns "—" for a null or blank value, which is turned into "None" so it
    // matches the other mapper's cravings rule.
    val cravings = formatMoodToken(data?.cravings).takeIf { it != "—" } ?: "None"
    val dayCount = when (logCount24h) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$logCount24h logs in the last 24 hours"
    }
    // moodKey keeps the raw token for the lookups in moodProgress and moodIsWarning, while
    // moodName holds the title-cased display form.
    val state = MoodDashboardState(
        logCountSubtitle = dayCount,
        timeText = AppDateTime.formatApiUtc(recordedAt, "h:mm a", "—", Locale.US),
        moodName = moodName,
        moodKey = data?.mood,
        stressLevel = data?.stressLevel,
        energyLevel = data?.energyLevel,
        cravingsText = cravings,
        hasCravings = !cravings.equals("none", ignoreCase = true),
        hasRecentLog = true,
        actionTitle = "Log mood"
    )
    return state.copy(statusTitle = moodStatusTitle(state))
}

/**
 * Normalises an enum-like token for display by splitting on underscores, hyphens and spaces,
 * dropping empty pieces, and title-casing each word with Locale.US. For example " very_HAPPY-now "
 * becomes "Very Happy Now". Null or blank input returns "—".
 */
private fun formatMoodToken(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return "—"
    return value
        .split("_", "-", " ")
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            word.lowercase(Locale.US).replaceFirstChar { char -> char.titlecase(Locale.US) }
        }
}

/**
 * Renders the card. isLoading takes precedence over hasRecentLog, and the log button is shown in
 * every case. The open-detail arrow is drawn only when onOpenDetail is given, and the edit icon
 * only when onEdit is given.
 */
@Composable
fun MoodDashboardCard(
    state: MoodDashboardState,
    isLoading: Boolean = false,
    onLogMood: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keyed on hasRecentLog, so the selection resets to the MOOD chip whenever a log appears or
    // disappears.
    var selectedPie by remember(state.hasRecentLog) { mutableStateOf(MoodPieKind.MOOD) }
    // There is one Animatable per kind, created once for the card's lifetime. Reading its value
    // during composition makes the chips recompose on every animation frame.
    val progress = remember { MoodPieKind.entries.associateWith { Animatable(0f) } }
    // Restart the ring animations whenever the logged values change.
    LaunchedEffect(
        "${state.moodKey}|${state.stressLevel}|${state.energyLevel}|${state.cravingsText}",
        state.hasRecentLog
    ) {
        // Snapping every ring to 0 first means each change of values replays the fill from empty.
        // Without a recent log the rings then stay at 0.
        MoodPieKind.entries.forEach { kind -> progress[kind]?.snapTo(0f) }
        if (!state.hasRecentLog) return@LaunchedEffect
        // Each ring animates in its own child coroutine so all four run at once. The start is
        // staggered by 90 ms per index, so the fourth ring starts at 270 ms and finishes at 1170
        // ms. A key change cancels this effect, and those children with it.
        MoodPieKind.entries.forEachIndexed { index, kind ->
            launch {
                progress[kind]?.animateTo(
                    targetValue = moodProgress(kind, state),
                    animationSpec = tween(900, delayMillis = index * 90, easing = FastOutSlowInEasing)
                )
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 18.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            MoodHeader(state)
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = MoodPrimary,
                        strokeWidth = 3.dp
                    )
                }
            } else if (state.hasRecentLog) {
                // Each chip gets weight 1f, so the four chips share the row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MoodPieKind.entries.forEach { kind ->
                        MoodPieChip(
                            kind = kind,
                            progress = progress[kind]?.value ?: 0f,
                            centerText = moodCenterText(kind, state),
                            selected = selectedPie == kind,
                            warning = moodIsWarning(kind, state),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // The detail strip always reflects selectedPie, which chip clicks update.
                MoodSelectedDetail(selectedPie, state, onEdit)
            } else {
                Text(
                    text = stringResource(R.string.wellness_mood_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFEBFAF0).copy(alpha = 0.7f), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    color = MoodMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The action title is passed through localizeWellnessActionTitle, so the state carries
            // the untranslated title.
            MoodLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogMood
            )
        }
        if (onOpenDetail != null) {
            // Overlaid at the top-end corner of the padded Box, above the column, as a 36 dp
            // circular tap target.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onOpenDetail),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowOutward,
                    contentDescription = stringResource(R.string.wellness_cd_mood_details),
                    modifier = Modifier.size(18.dp),
                    tint = MoodInk
                )
            }
        }
    }
}

@Composable
internal fun MoodHeader(state: MoodDashboardState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = stringResource(R.string.wellness_mood_title),
                    color = MoodInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // logCountSubtitle is stored as English text from the mappers and translated only
                // here, at display time.
                Text(
                    text = localizeLogsSubtitleEnglish(state.logCountSubtitle),
                    color = MoodMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
            }
            if (state.hasRecentLog) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Hides the time pill when timeText equals "—", the same placeholder the
                    // record mapper passes to AppDateTime.formatApiUtc.
                    if (state.timeText != "—") {
                        Row(
                            modifier = Modifier
                                .background(MoodPrimary.copy(alpha = 0.10f), RoundedCornerShape(50))
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.AccessTime,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = MoodPrimary
                            )
                            Text(
                                text = state.timeText,
                                color = MoodPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // The background colour is chosen by comparing the raw English status to
                    // "Needs care" before localisation. This comparison must stay in step with the
                    // strings returned by moodStatusTitle.
                    Text(
                        text = localizeWellnessStatusChip(state.statusTitle),
                        modifier = Modifier
                            .background(
                                if (state.statusTitle == "Needs care") Color(0xFFFFF0E6) else Color(0xFFF0FAF2),
                                RoundedCornerShape(50)
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = MoodInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Image(
            painter = painterResource(R.drawable.mood_model),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 22.dp)
                .width(84.dp)
                .height(92.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Draws one ring chip. In warning state, the warning colour and a fixed orange gradient replace
 * the kind's own accent and gradient.
 */
@Composable
private fun MoodPieChip(
    kind: MoodPieKind,
    progress: Float,
    centerText: String,
    selected: Boolean,
    warning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val accent = if (warning) MoodWarning else kind.accent
    val gradient = if (warning) {
        listOf(Color(0xFFFFB873), MoodWarning)
    } else {
        kind.gradient
    }
    // Passing indication = null removes the ripple, so the selected background and border below
    // are the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .then(
                if (selected) {
                    Modifier
                        .background(accent.copy(alpha = 0.08f))
                        .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
                } else {
                    Modifier
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier.size(62.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .background(accent.copy(alpha = if (selected) 0.12f else 0.05f), CircleShape)
            )
            // The Canvas is 54 dp inside a 62 dp halo, leaving a 4 dp margin on each side of the
            // ring.
            Canvas(modifier = Modifier.size(54.dp)) {
                val strokePx = 6.dp.toPx()
                // Full-circle faint track drawn under the progress arc, so an empty ring is still
                // visible.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round)
                )
                if (progress > 0f) {
                    // The sweep gradient starts at 0 degrees, the 3 o'clock position. Rotating by
                    // -90 moves both the gradient and the arc start to 12 o'clock, and the arc
                    // then grows clockwise.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(gradient + gradient.last()),
                            startAngle = 0f,
                            sweepAngle = 360f * progress.coerceAtLeast(0.001f),
                            useCenter = false,
                            style = Stroke(width = strokePx, cap = StrokeCap.Round)
                        )
                    }
                }
            }
            Text(
                text = centerText,
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = kind.localizedTitle(),
            color = if (selected || warning) accent else MoodMuted,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows the selected kind's title, value and hint, using the same warning rule as its chip so the
 * colours match.
 */
@Composable
private fun MoodSelectedDetail(
    kind: MoodPieKind,
    state: MoodDashboardState,
    onEdit: (() -> Unit)?
) {
    val warning = moodIsWarning(kind, state)
    val accent = if (warning) MoodWarning else kind.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(10.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(accent.copy(alpha = 0.16f), CircleShape)
            )
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(accent, CircleShape)
            )
        }
        Text(
            text = kind.localizedTitle(),
            color = MoodInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = moodDetailValue(kind, state),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // The spacer pushes the hint and the optional edit icon to the row's end.
        Spacer(Modifier.weight(1f))
        Text(
            text = moodDetailHint(kind, state),
            color = if (warning) accent else MoodMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        if (onEdit != null) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(R.string.wellness_cd_edit_mood),
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = onEdit),
                tint = MoodPrimary
            )
        }
    }
}

@Composable
private fun MoodLogButton(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MoodPrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f)
        )
    }
}

/**
 * Overall status rule: "Needs care" when the mood key is one of four low moods, or stress is at
 * least 7, or energy is at most 3. Missing stress defaults to 0 and missing energy to 10, so
 * absent values never trigger care. For example stress 7 with energy null gives "Needs care".
 */
private fun moodStatusTitle(state: MoodDashboardState): String {
    val lowMoods = setOf("sad", "anxious", "irritable", "overwhelmed")
    val stress = state.stressLevel ?: 0
    val energy = state.energyLevel ?: 10
    // The mood key is lowercased before lookup, so "SAD" also matches.
    return if (state.moodKey?.lowercase() in lowMoods || stress >= 7 || energy <= 3) "Needs care" else "Looking good"
}

/**
 * Per-chip warning rule. Stress warns from 6, one point below the status threshold of 7. A missing
 * energy value never warns, because the null comparison gives false. Cravings warn whenever
 * hasCravings is true.
 */
private fun moodIsWarning(kind: MoodPieKind, state: MoodDashboardState): Boolean = when (kind) {
    MoodPieKind.MOOD -> state.moodKey?.lowercase() in setOf("sad", "anxious", "irritable", "overwhelmed")
    MoodPieKind.STRESS -> (state.stressLevel ?: 0) >= 6
    MoodPieKind.ENERGY -> state.energyLevel?.let { it < 4 } == true
    MoodPieKind.CRAVINGS -> state.hasCravings
}

/**
 * Ring fill fraction from 0 to 1. Mood uses a fixed value per known key. Stress and energy are
 * level / 10 clamped, so 6 gives 0.6, and 12 or -2 clamp to 1 and 0. Cravings use 0.78 or 0.18.
 */
internal fun moodProgress(kind: MoodPieKind, state: MoodDashboardState): Float = when (kind) {
    MoodPieKind.MOOD -> when (state.moodKey?.lowercase()) {
        "anxious" -> 0.75f
        "sad" -> 0.62f
        "calm" -> 0.82f
        "happy" -> 0.92f
        "overwhelmed" -> 0.92f
        "irritable" -> 0.8f
        "neutral" -> 0.48f
        else -> if (state.hasRecentLog) 0.4f else 0f
    }
    MoodPieKind.STRESS -> ((state.stressLevel ?: 0) / 10f).coerceIn(0f, 1f)
    MoodPieKind.ENERGY -> ((state.energyLevel ?: 0) / 10f).coerceIn(0f, 1f)
    MoodPieKind.CRAVINGS -> if (state.hasCravings) 0.78f else 0.18f
}

/**
 * The percentage is truncated by toInt, not rounded. For example "anxious" gives 0.75, which
 * prints as "75%".
 */
private fun moodCenterText(kind: MoodPieKind, state: MoodDashboardState): String =
    "${(moodProgress(kind, state) * 100).toInt()}%"

@Composable
private fun moodDetailValue(kind: MoodPieKind, state: MoodDashboardState): String = when (kind) {
    // Prefers the raw mood key for localisation and falls back to moodName when the key is null.
    MoodPieKind.MOOD -> localizeMoodToken(state.moodKey ?: state.moodName)
    // A missing level prints "—" instead of a fraction such as "6/10".
    MoodPieKind.STRESS -> state.stressLevel?.let { "$it/10" } ?: "—"
    MoodPieKind.ENERGY -> state.energyLevel?.let { "$it/10" } ?: "—"
    // Only the "None" sentinel set by the mappers maps to the localised none string; any other
    // cravings text goes through localizeMoodToken.
    MoodPieKind.CRAVINGS -> if (state.cravingsText.equals("None", ignoreCase = true) || state.cravingsText.equals("none", ignoreCase = true)) {
        stringResource(R.string.wellness_none)
    } else {
        localizeMoodToken(state.cravingsText)
    }
}

@Composable
private fun moodDetailHint(kind: MoodPieKind, state: MoodDashboardState): String = when (kind) {
    // The mood hint follows moodIsWarning, so it and the chip colour change together.
    MoodPieKind.MOOD -> if (moodIsWarning(kind, state)) stringResource(R.string.wellness_mood_hint_check_in) else stringResource(R.string.wellness_mood_hint_balanced)
    MoodPieKind.STRESS -> {
        // Stress bands: 7 and up is high, 4 to 6 is moderate, and anything lower is low. A null
        // level counts as 0 and shows the low-stress hint.
        val stress = state.stressLevel ?: 0
        when {
            stress >= 7 -> stringResource(R.string.wellness_mood_hint_high_stress)
            stress >= 4 -> stringResource(R.string.wellness_mood_hint_moderate)
            else -> stringResource(R.string.wellness_mood_hint_low_stress)
        }
    }
    MoodPieKind.ENERGY -> {
        // Energy bands: 7 and up is energised, 4 to 6 is steady, and anything lower is low. A null
        // level counts as 0 and shows the low-energy hint, even though moodIsWarning does not flag
        // a null energy.
        val energy = state.energyLevel ?: 0
        when {
            energy >= 7 -> stringResource(R.string.wellness_mood_hint_energized)
            energy >= 4 -> stringResource(R.string.wellness_mood_hint_steady)
            else -> stringResource(R.string.wellness_mood_hint_low_energy)
        }
    }
    MoodPieKind.CRAVINGS -> if (state.hasCravings) stringResource(R.string.wellness_mood_hint_craving_noted) else stringResource(R.string.wellness_mood_hint_none)
}

/**
 * Keeps only the text after the first comma, trimmed. For example "Mon, 9:41 AM" becomes "9:41
 * AM", and text without a comma is returned unchanged.
 */
private fun splitMoodTimeLabel(timeText: String): String {
    val comma = timeText.indexOf(',')
    return if (comma != -1) timeText.substring(comma + 1).trim() else timeText
}
