/*
 * Turns the wellness card state into a dashboard state by reading the first record card, then
 * draws that state as a card. The card has four animated ring chips, one per UrinePieKind, a
 * detail row for the selected chip, an optional notes box and a log button. Ring fill comes from
 * urineProgress, and one Animatable per kind is replayed by a LaunchedEffect whenever the logged
 * keys change. The attention rules in isAttentionColor and isAttentionSmell feed the status title,
 * the chip warning colours and the hints. Some English strings are set in one place and compared
 * literally in another, so both sides must change together.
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
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Card palette. UrineWarning replaces a kind's own accent wherever that kind is flagged as a
 * warning.
 */
private val UrineInk = Color(0.10f, 0.11f, 0.14f)
private val UrineMuted = Color(0.45f, 0.48f, 0.54f)
internal val UrinePrimary = Color(0.03529412f, 0.41568628f, 0.6392157f)
private val UrineWarning = Color(0.92f, 0.38f, 0.22f)
private val UrineSoftPeach = Color(0xFFFFF5E6)

/**
 * Maps each chip kind to its string resource. The when is an expression over the enum, so it must
 * cover every entry and a new kind will not compile until it is handled here.
 */
@Composable
private fun UrinePieKind.localizedTitle(): String = when (this) {
    UrinePieKind.COLOR -> stringResource(R.string.wellness_urine_pie_color)
    UrinePieKind.SMELL -> stringResource(R.string.wellness_urine_pie_smell)
    UrinePieKind.URGENCY -> stringResource(R.string.wellness_urine_pie_urgency)
    UrinePieKind.TIMES -> stringResource(R.string.wellness_urine_pie_times)
}

/**
 * Builds the dashboard state from the first entry of recordCards, which is treated as the latest
 * log. The subtitle is always set, even when there are no records.
 */
fun UrineWellnessCardState.toUrineDashboardState(): UrineDashboardState {
    // English subtitle chosen by count, e.g. 3 gives "3 logs in the last 24 hours". The header
    // later passes this text through localizeLogsSubtitleEnglish.
    val subtitle = when (twentyFourHourLogCount) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$twentyFourHourLogCount logs in the last 24 hours"
    }

    // With an empty recordCards the card shows its empty branch. hasRecentLog is false, the status
    // is "Log your day", and every field not passed here keeps UrineDashboardState's own default.
    val latest = recordCards.firstOrNull() ?: return UrineDashboardState(
        logCountSubtitle = subtitle,
        hasRecentLog = false,
        statusTitle = "Log your day",
        actionTitle = actionTitle
    )

    // timeText keeps only the time half of the split label, e.g. "Mon, 8:30 AM" becomes "8:30 AM".
    // A null times gives frequencyCount 0 but frequencyText shows an em dash. An urgency key
    // "very_high" displays as "Very High". Blank notes become the placeholder "No notes added",
    // which the card later compares literally to hide the notes box.
    val data = UrineDashboardState(
        logCountSubtitle = subtitle,
        timeText = splitUrineTimeLabel(latest.timeText).first,
        frequencyCount = latest.times ?: 0,
        frequencyText = latest.times?.let { "${it} x" } ?: "\u2014",
        colorName = latest.colorName,
        colorKey = latest.colorKey,
        smellName = latest.smellName,
        smellKey = latest.smellKey,
        urgencyName = latest.urgencyKey?.let { displayUrineToken(it) } ?: "\u2014",
        urgencyKey = latest.urgencyKey,
        painLevel = latest.painLevel,
        notesText = latest.notesText?.takeIf { it.isNotBlank() } ?: "No notes added",
        hasRecentLog = true,
        actionTitle = actionTitle
    )
    // The status title is derived from the finished state, because urineNeedsAttention reads its
    // colour, smell, urgency and pain fields. It is added afterwards with copy.
    return data.copy(statusTitle = data.urineStatusTitle())
}

/**
 * UrineHeader compares statusTitle against the exact text "Needs attention", so rewording it here
 * silently turns off the orange status background.
 */
private fun UrineDashboardState.urineStatusTitle(): String =
    if (urineNeedsAttention()) "Needs attention" else "Looking good"

/**
 * Any single trigger is enough. Pain is checked inclusively, so 7 counts and 6 does not, and a
 * null pain counts as 0. Only "high" urgency counts here, whereas the urgency chip also warns on
 * "medium".
 */
private fun UrineDashboardState.urineNeedsAttention(): Boolean =
    isAttentionColor(colorKey) ||
        isAttentionSmell(smellKey) ||
        urgencyKey.equals("high", ignoreCase = true) ||
        (painLevel ?: 0) >= 7

/**
 * Matches case-insensitively by lowercasing with Locale.US, so the result does not depend on the
 * device locale. A null slug, or one not in the list, is not flagged.
 */
private fun isAttentionColor(slug: String?): Boolean =
    when (slug?.lowercase(Locale.US)) {
        "dark_yellow", "red", "amber", "brown" -> true
        else -> false
    }

/**
 * Same matching rules as isAttentionColor, applied to the smell slug.
 */
private fun isAttentionSmell(slug: String?): Boolean =
    when (slug?.lowercase(Locale.US)) {
        "strong", "ammonia", "sweet_fruity", "foul" -> true
        else -> false
    }

/**
 * Shows a spinner while isLoading, the chips and detail when a recent log exists, and an empty
 * message otherwise. The log button is always shown. The corner detail button appears only when
 * onOpenDetail is non-null.
 */
@Composable
fun UrineDashboardCard(
    state: UrineDashboardState,
    isLoading: Boolean = false,
    onLogUrine: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Remembered with no keys, so the same Animatable per kind survives recomposition and state
    // changes. The effect below drives these, and the chips read them.
    val pieProgress = remember {
        UrinePieKind.entries.associateWith { Animatable(0f) }
    }
    // The selection is keyed on hasRecentLog, so it resets to COLOR whenever the card moves
    // between the empty and logged states.
    var selectedPie by remember(state.hasRecentLog) { mutableStateOf(UrinePieKind.COLOR) }

    // The key joins colour, smell, urgency and frequency into one string, so a change in any of
    // them cancels the running animations and restarts them. Changes to notes, time or pain do not
    // replay the rings.
    LaunchedEffect(
        "${state.colorKey}|${state.smellKey}|${state.urgencyKey}|${state.frequencyCount}",
        state.hasRecentLog
    ) {
        // Every ring snaps to 0 first, so each restart plays from empty and a card without a log
        // keeps all rings at 0.
        UrinePieKind.entries.forEach { kind -> pieProgress[kind]?.snapTo(0f) }
        if (!state.hasRecentLog) return@LaunchedEffect
        // Staggered start and length by entry index. The first ring waits 90 ms and runs 780 ms,
        // and the fourth waits 300 ms and runs 930 ms.
        UrinePieKind.entries.forEachIndexed { index, kind ->
            launch {
                delay(90L + index * 70L)
                pieProgress[kind]?.animateTo(
                    targetValue = state.urineProgress(kind),
                    animationSpec = tween(
                        durationMillis = 780 + index * 50,
                        easing = FastOutSlowInEasing
                    )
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
            UrineHeader(state = state)

            // Loading takes precedence, so stale log data is hidden behind the spinner even when
            // hasRecentLog is true.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = UrinePrimary,
                        strokeWidth = 3.dp
                    )
                }
            } else if (state.hasRecentLog) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip gets weight 1f, so the chips split the row width equally.
                    UrinePieKind.entries.forEach { kind ->
                        UrinePieChip(
                            kind = kind,
                            progress = pieProgress[kind]?.value ?: 0f,
                            centerText = state.urineCenterText(kind),
                            isSelected = selectedPie == kind,
                            isWarning = state.urineIsWarning(kind),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // The detail row follows the tapped chip. It starts on COLOR.
                UrineSelectedDetail(kind = selectedPie, state = state)

                // Literal check against the placeholder set in toUrineDashboardState. Both strings
                // must stay identical or the placeholder will be shown as a note.
                if (state.notesText != "No notes added") {
                    Text(
                        text = state.notesText,
                        color = UrineInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF7F8FA), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            } else {
                Text(
                    text = stringResource(R.string.wellness_urine_empty),
                    color = UrineMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            UrineSoftPeach.copy(alpha = 0.55f),
                            RoundedCornerShape(16.dp)
                        )
                        .padding(16.dp)
                )
            }

            // The action title is passed through localizeWellnessActionTitle before display.
            // Tapping the button always calls onLogUrine, whatever the loading or log state.
            UrineLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogUrine
            )
        }

        // Declared after the Column inside the same Box, so this button is drawn over the top-end
        // corner of the content, and its 36 dp circle receives taps there.
        if (onOpenDetail != null) {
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
                    contentDescription = stringResource(R.string.wellness_cd_urine_details),
                    modifier = Modifier.size(18.dp),
                    tint = UrineInk
                )
            }
        }
    }
}

@Composable
private fun UrineHeader(state: UrineDashboardState) {
    // Derived from the status text rather than from the attention rules, so it depends on the
    // exact string set in urineStatusTitle.
    val needsAttention = state.statusTitle == "Needs attention"

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = stringResource(R.string.wellness_urine_title),
                    color = UrineInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = localizeLogsSubtitleEnglish(state.logCountSubtitle),
                    color = UrineMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The time pill is skipped when there is no log or the time is an em dash. The
                // status chip below needs only hasRecentLog.
                if (state.hasRecentLog && state.timeText != "\u2014") {
                    Row(
                        modifier = Modifier
                            .background(UrinePrimary.copy(alpha = 0.10f), RoundedCornerShape(50))
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.AccessTime,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = UrinePrimary
                        )
                        Text(
                            text = state.timeText,
                            color = UrinePrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                if (state.hasRecentLog) {
                    Text(
                        text = localizeWellnessStatusChip(state.statusTitle),
                        color = UrineInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(
                                if (needsAttention) {
                                    // Warm background for the attention status. The value below is
                                    // the green background for every other status.
                                    Color(0xFFFFF0E6)
                                } else {
                                    Color(0xFFF0FAF2)
                                },
                                RoundedCornerShape(50)
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp)
                    )
                }
            }
        }

        // The image has a fixed size, and the text column takes the remaining width through weight
        // 1f.
        Image(
            painter = painterResource(id = R.drawable.urine_model),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 22.dp)
                .width(84.dp)
                .height(92.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun UrinePieChip(
    kind: UrinePieKind,
    progress: Float,
    centerText: String,
    isSelected: Boolean,
    isWarning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A warning replaces both the kind's accent and its gradient. The ring, centre text, label and
    // selection frame therefore all switch to the warning colours together.
    val ringColor = if (isWarning) UrineWarning else kind.accent
    val ringGradient = if (isWarning) {
        listOf(Color(1f, 0.72f, 0.45f), UrineWarning)
    } else {
        kind.gradient
    }
    val selectedShape = RoundedCornerShape(14.dp)

    Column(
        modifier = modifier
            .clip(selectedShape)
            .then(
                if (isSelected) {
                    // Tinted fill and border appear only on the selected chip. Unselected chips
                    // pass an empty Modifier, so they keep the same layout.
                    Modifier
                        .background(ringColor.copy(alpha = 0.08f))
                        .border(
                            width = 1.dp,
                            color = ringColor.copy(alpha = 0.24f),
                            shape = selectedShape
                        )
                } else {
                    Modifier
                }
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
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
                    .background(
                        ringColor.copy(alpha = if (isSelected) 0.12f else 0.05f),
                        CircleShape
                    )
            )
            // The ring is drawn 8 dp smaller than the 62 dp halo behind it, so a tinted margin
            // shows around the stroke.
            Canvas(modifier = Modifier.size(54.dp)) {
                val stroke = 6.dp.toPx()
                // The full-circle track at low alpha is always drawn, so an empty ring still shows
                // its outline.
                drawArc(
                    color = ringColor.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Nothing is drawn at zero progress, so the round caps do not leave a dot at the
                // top.
                if (progress > 0f) {
                    // The sweep gradient starts at the 3 o'clock position. Rotating by -90 degrees
                    // moves both the gradient and the arc's 0 degree start to 12 o'clock.
                    // Repeating the last colour spreads the stops evenly, so for two colours the
                    // blend finishes at 180 degrees and the rest of the ring is the final colour.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(ringGradient + ringGradient.last()),
                            startAngle = 0f,
                            sweepAngle = 360f * progress.coerceAtLeast(0.001f),
                            useCenter = false,
                            style = Stroke(width = stroke, cap = StrokeCap.Round)
                        )
                    }
                }
            }
            Text(
                text = centerText,
                color = ringColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        // The label takes the ring colour when the chip is selected or flagged, so a warning stays
        // visible even when the chip is not selected.
        Text(
            text = kind.localizedTitle(),
            color = if (isSelected || isWarning) ringColor else UrineMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun UrineSelectedDetail(kind: UrinePieKind, state: UrineDashboardState) {
    // Uses the same warning rule as the chips, so the detail row's colour always matches the
    // selected ring.
    val isWarning = state.urineIsWarning(kind)
    val accent = if (isWarning) UrineWarning else kind.accent

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Two stacked circles make a dot: a 10 dp faint halo with a 6 dp solid centre.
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
            color = UrineInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = state.urineDetailValue(kind),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // The weighted spacer pushes the hint to the end of the row, whatever length the title and
        // value have.
        Spacer(Modifier.weight(1f))
        Text(
            text = state.urineDetailHint(kind),
            color = if (isWarning) accent else UrineMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
private fun UrineLogButton(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(UrinePrimary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Text(
            text = title,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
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
 * Returns fixed ring fractions per key, not measured quantities. For colour, smell and urgency, an
 * unknown or null key gives a small default only when a log exists, and 0 otherwise. The same
 * values supply the centre percentage text.
 */
internal fun UrineDashboardState.urineProgress(kind: UrinePieKind): Float {
    return when (kind) {
        UrinePieKind.COLOR -> when (colorKey?.lowercase(Locale.US)) {
            "clear" -> 0.18f
            "yellow" -> 0.52f
            "red" -> 0.95f
            "amber" -> 0.82f
            "brown" -> 0.95f
            "light_yellow" -> 0.35f
            "dark_yellow" -> 0.70f
            else -> if (hasRecentLog) 0.30f else 0f
        }
        UrinePieKind.SMELL -> when (smellKey?.lowercase(Locale.US)) {
            "normal" -> 0.22f
            "strong" -> 0.55f
            "ammonia" -> 0.88f
            "sweet_fruity" -> 0.88f
            "foul" -> 0.88f
            else -> if (hasRecentLog) 0.20f else 0f
        }
        UrinePieKind.URGENCY -> when (urgencyKey?.lowercase(Locale.US)) {
            "low" -> 0.28f
            "medium" -> 0.58f
            "high" -> 0.92f
            else -> if (hasRecentLog) 0.20f else 0f
        }
        // Frequency fills one eighth per log and is clamped, so 3 gives 0.375 and 10 gives 1.0.
        // This matches the threshold of 8 used for the warning and the hint.
        UrinePieKind.TIMES -> (frequencyCount / 8f).coerceIn(0f, 1f)
    }
}

/**
 * toInt truncates rather than rounds, so the frequency fraction 0.375 shows as "37%".
 */
private fun UrineDashboardState.urineCenterText(kind: UrinePieKind): String =
    "${(urineProgress(kind) * 100).toInt()}%"

@Composable
private fun UrineDashboardState.urineDetailValue(kind: UrinePieKind): String =
    when (kind) {
        // The raw key is preferred over the stored display name. The name is used only when the
        // key is null.
        UrinePieKind.COLOR -> localizeUrineOrBowelToken(colorKey ?: colorName)
        UrinePieKind.SMELL -> localizeUrineOrBowelToken(smellKey ?: smellName)
        UrinePieKind.URGENCY -> localizeUrineOrBowelToken(urgencyKey ?: urgencyName)
        // frequencyText already holds the "n x" form, or an em dash when no count was logged.
        UrinePieKind.TIMES -> frequencyText
    }

@Composable
private fun UrineDashboardState.urineDetailHint(kind: UrinePieKind): String =
    when (kind) {
        // Both hints depend on the warning flag, so they switch in step with the chip's warning
        // colour.
        UrinePieKind.COLOR -> stringResource(
            if (urineIsWarning(kind)) R.string.wellness_urine_hint_drink else R.string.wellness_urine_hint_hydrated
        )
        UrinePieKind.SMELL -> stringResource(
            if (urineIsWarning(kind)) R.string.wellness_urine_hint_check else R.string.wellness_urine_hint_normal
        )
        // Urgency has one hint per known level. Any other value, including null, shows an em dash.
        UrinePieKind.URGENCY -> when (urgencyKey?.lowercase(Locale.US)) {
            "low" -> stringResource(R.string.wellness_urine_hint_comfortable)
            "medium" -> stringResource(R.string.wellness_urine_hint_moderate)
            "high" -> stringResource(R.string.wellness_urine_hint_high_urgency)
            else -> "\u2014"
        }
        // The threshold of 8 matches urineIsWarning and the point where the frequency ring reaches
        // full.
        UrinePieKind.TIMES -> stringResource(
            if (frequencyCount >= 8) R.string.wellness_urine_hint_frequent else R.string.wellness_urine_hint_logged
        )
    }

private fun UrineDashboardState.urineIsWarning(kind: UrinePieKind): Boolean =
    when (kind) {
        UrinePieKind.COLOR -> isAttentionColor(colorKey)
        UrinePieKind.SMELL -> isAttentionSmell(smellKey)
        // Unlike the status title, medium urgency also counts as a warning here. A null key
        // matches neither level.
        UrinePieKind.URGENCY -> urgencyKey.equals("high", true) || urgencyKey.equals("medium", true)
        UrinePieKind.TIMES -> frequencyCount >= 8
    }

// Splits "day, time" into (time, day); without a comma the day is "Today".
private fun splitUrineTimeLabel(timeText: String): Pair<String, String> {
    return if (timeText.contains(",")) {
        val parts = timeText.split(",", limit = 2)
        (parts.getOrNull(1)?.trim() ?: timeText) to parts.firstOrNull()?.trim().orEmpty()
    } else {
        timeText to "Today"
    }
}

/**
 * Underscores become spaces, and empty pieces from repeated separators are dropped, so
 * "dark__yellow" becomes "Dark Yellow". Only the first letter of each word is uppercased, and the
 * rest keep their case.
 */
private fun displayUrineToken(raw: String): String =
    raw.replace('_', ' ')
        .split(' ')
        .filter(String::isNotBlank)
        .joinToString(" ") { part ->
            part.replaceFirstChar { char -> char.uppercase() }
        }
