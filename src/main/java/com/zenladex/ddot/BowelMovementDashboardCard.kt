/*
 * Renders a dashboard card for the latest bowel movement log and turns a StoolWellnessCardState
 * into the BowelDashboardState the card reads. toBowelDashboardState takes the first record card,
 * normalizes its consistency, derives the colour and overall statuses, and then sets the header
 * status title from them. BowelDashboardCard shows one of three bodies: a loading spinner, four
 * animated ring chips with a detail row for the chosen chip, or an empty-state message. The log
 * button always follows. bowelProgress, bowelIsWarning, bowelDetailValue and bowelDetailHint all
 * branch on the same lowercased colour, consistency and urgency keys and on the pain level, so a
 * key missing from one of them falls to that helper's default while the others treat it specially.
 * The ring animation state lives in the card and is reset and replayed whenever those inputs
 * change.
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
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Card palette. BowelPrimary is internal so code elsewhere in the module can use it; the other
 * colours are private to this card.
 */
private val BowelInk = Color(0.10f, 0.11f, 0.14f)
private val BowelMuted = Color(0.45f, 0.48f, 0.54f)
internal val BowelPrimary = Color(0.03529412f, 0.41568628f, 0.63921569f)
private val BowelWarning = Color(0.92f, 0.38f, 0.22f)
private val BowelSoftPeach = Color(0xFFFFF5E6)

/**
 * Top-level card. isLoading takes priority over hasRecentLog when choosing the body, so a stale
 * log stays hidden while loading. Passing a null onOpenDetail removes the top-end arrow button
 * entirely.
 */
@Composable
fun BowelDashboardCard(
    state: BowelDashboardState,
    isLoading: Boolean = false,
    onLogBowel: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keyed on hasRecentLog, so the selection resets to COLOR when the card moves between the
    // empty and logged states. Changes to the log values keep whichever chip the user picked.
    var selectedPie by remember(state.hasRecentLog) { mutableStateOf(BowelPieKind.COLOR) }
    // There is one Animatable per kind. They are remembered without keys, so they outlive
    // recompositions and state changes. Only the LaunchedEffect below moves them.
    val progressValues = remember {
        BowelPieKind.entries.associateWith { Animatable(0f) }
    }
    // Joins the four inputs that drive the rings into one effect key, for example
    // "brown|normal|0|low". A change to any of them restarts the effect.
    val targetKey = "${state.colorKey}|${state.consistencyKey}|${state.painLevel}|${state.urgencyKey}"

    // Reset every ring, then animate them again whenever the latest log changes.
    LaunchedEffect(targetKey, state.hasRecentLog) {
        // Snapping to 0 first makes each replay grow from empty instead of from the previous
        // value. When there is no recent log, the rings stay at 0.
        BowelPieKind.entries.forEach { progressValues[it]?.snapTo(0f) }
        if (state.hasRecentLog) {
            // Each kind gets its own child coroutine so all rings animate at once. The delay grows
            // 120 ms per index, so with four kinds the last ring starts at 360 ms and finishes at
            // 1210 ms. A key change cancels any animation still running.
            BowelPieKind.entries.forEachIndexed { index, kind ->
                launch {
                    progressValues[kind]?.animateTo(
                        targetValue = bowelProgress(kind, state),
                        animationSpec = tween(
                            durationMillis = 850,
                            delayMillis = 120 * index,
                            easing = FastOutSlowInEasing
                        )
                    )
                }
            }
        }
    }

    // The outer Box lets the detail arrow be overlaid at the top end of the column.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 18.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BowelHeader(state = state)

            if (isLoading) {
                // A fixed 150 dp placeholder holds the body space while loading.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = BowelPrimary,
                        strokeWidth = 3.dp
                    )
                }
            } else if (state.hasRecentLog) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips share the row width equally. Reading the Animatable value here makes
                    // the chips recompose on every animation frame.
                    BowelPieKind.entries.forEach { kind ->
                        BowelPieChip(
                            kind = kind,
                            progress = progressValues[kind]?.value ?: 0f,
                            centerText = bowelCenterText(kind, state),
                            isSelected = selectedPie == kind,
                            isWarning = bowelIsWarning(kind, state),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                // The detail row shows whichever kind is in selectedPie.
                BowelSelectedDetail(
                    kind = selectedPie,
                    data = state
                )
            } else {
                // This empty state appears only when not loading and there is no recent log.
                Text(
                    text = stringResource(R.string.wellness_bowel_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = BowelSoftPeach.copy(alpha = 0.55f),
                            shape = RoundedCornerShape(16.dp)
                        )
                        .padding(16.dp),
                    color = BowelMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // The log button is shown in every state, including while loading.
            BowelLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogBowel
            )
        }

        // Declared after the Column, so it draws above the content and takes taps at the top-end
        // corner.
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
                    contentDescription = stringResource(R.string.wellness_cd_bowel_details),
                    modifier = Modifier.size(18.dp),
                    tint = BowelInk
                )
            }
        }
    }
}

/**
 * Header with title, log-count subtitle, an optional time chip, an optional status chip and a
 * decorative illustration.
 */
@Composable
private fun BowelHeader(state: BowelDashboardState) {
    // Compares against the literal produced by bowelStatusTitle. Changing either string alone
    // would leave the chip on the green background.
    val bowelNeedsAttention = state.statusTitle == "Needs attention"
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
                    text = stringResource(R.string.wellness_bowel_title),
                    color = BowelInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = localizeLogsSubtitleEnglish(state.logCountSubtitle),
                    color = BowelMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The time chip is hidden when timeText holds the em-dash placeholder.
                if (state.hasRecentLog && state.timeText != "\u2014") {
                    Row(
                        modifier = Modifier
                            .background(BowelPrimary.copy(alpha = 0.10f), RoundedCornerShape(50))
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.AccessTime,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = BowelPrimary
                        )
                        Text(
                            text = state.timeText,
                            color = BowelPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                if (state.hasRecentLog) {
                    Text(
                        text = localizeWellnessStatusChip(state.statusTitle),
                        modifier = Modifier
                            .background(
                                color = if (bowelNeedsAttention) Color(0xFFFFF0E6) else Color(0xFFF0FAF2),
                                shape = RoundedCornerShape(50)
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        color = BowelInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // The illustration is decorative, so it has a null content description.
        Image(
            painter = painterResource(id = R.drawable.bowel_movement_model),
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
 * One ring chip. The arc fills to progress (0 to 1) and turns to warning colours when isWarning is
 * true. Tapping the chip reports through onClick; the parent owns the selection.
 */
@Composable
private fun BowelPieChip(
    kind: BowelPieKind,
    progress: Float,
    centerText: String,
    isSelected: Boolean,
    isWarning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Warning overrides the kind's own accent and gradient for the ring, the centre text and the
    // label.
    val accent = if (isWarning) BowelWarning else kind.accent
    val gradient = if (isWarning) {
        listOf(Color(1f, 0.72f, 0.45f), BowelWarning)
    } else {
        kind.gradient
    }
    // Selection adds a tint and border. The clip applied before it keeps the tint inside the
    // rounded corners.
    val selectionModifier = if (isSelected) {
        Modifier
            .background(accent.copy(alpha = 0.08f))
            .border(1.dp, accent.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
    } else {
        Modifier
    }
    // indication = null removes the ripple, so selection is shown only through selectionModifier.
    // Padding comes after clickable, so the padded area is tappable too.
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).then(selectionModifier).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick
        ).padding(horizontal = 4.dp, vertical = 8.dp),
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
                        color = accent.copy(alpha = if (isSelected) 0.12f else 0.05f),
                        shape = CircleShape
                    )
            )
            // The 54 dp ring sits inside the 62 dp halo circle drawn above it.
            Canvas(modifier = Modifier.size(54.dp)) {
                val stroke = 6.dp.toPx()
                // A full faint circle acts as the track behind the progress arc.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // At zero progress only the track is drawn.
                if (progress > 0f) {
                    // A sweep gradient and an arc both start at the 3 o'clock position. Rotating
                    // by -90 degrees moves both starts to 12 o'clock, so the arc grows clockwise
                    // from the top.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(gradient + gradient.last()),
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
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Text(
            text = localizedTitle(kind),
            color = if (isSelected || isWarning) accent else BowelMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Detail row for the selected kind: a dot, the kind title, its value, and a hint pushed to the
 * right edge.
 */
@Composable
private fun BowelSelectedDetail(kind: BowelPieKind, data: BowelDashboardState) {
    val warning = bowelIsWarning(kind, data)
    val accent = if (warning) BowelWarning else kind.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Two stacked circles form a solid 6 dp dot inside a faint 10 dp halo.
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
            text = localizedTitle(kind),
            color = BowelInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = bowelDetailValue(kind, data),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // The flexible spacer pushes the hint to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = bowelDetailHint(kind, data),
            color = if (warning) accent else BowelMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
private fun BowelLogButton(title: String, onClick: () -> Unit) {
    // Clipping before background and clickable keeps both the fill and the press area inside the
    // rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(BowelPrimary)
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
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.85f)
        )
    }
}

/**
 * Marked composable because stringResource must be read during composition.
 */
@Composable
private fun localizedTitle(kind: BowelPieKind): String = when (kind) {
    BowelPieKind.COLOR -> stringResource(R.string.wellness_bowel_pie_color)
    BowelPieKind.FORM -> stringResource(R.string.wellness_bowel_pie_form)
    BowelPieKind.PAIN -> stringResource(R.string.wellness_bowel_pie_pain)
    BowelPieKind.URGENCY -> stringResource(R.string.wellness_bowel_pie_urgency)
}

/**
 * Builds the card state from the first entry in recordCards. The subtitle depends only on
 * twentyFourHourLogCount; for example, 3 gives "3 movements in the last 24 hours".
 */
fun StoolWellnessCardState.toBowelDashboardState(): BowelDashboardState {
    val subtitle = when (twentyFourHourLogCount) {
        0 -> "No movements in the last 24 hours"
        1 -> "1 movement in the last 24 hours"
        else -> "$twentyFourHourLogCount movements in the last 24 hours"
    }
    // With no record card, the state has only the subtitle, the "Log your day" status and the
    // action title. Every other field keeps its constructor default, including hasRecentLog.
    val latest = recordCards.firstOrNull()
        ?: return BowelDashboardState(
            logCountSubtitle = subtitle,
            statusTitle = "Log your day",
            actionTitle = actionTitle
        )
    // Only the first element of the split label is kept, as timeText.
    val split = splitBowelTimeLabel(latest.timeText)
    // A missing pain level counts as 0. That gives a 0% pain ring and the low-pain hint.
    val pain = latest.painLevel ?: 0
    val state = BowelDashboardState(
        logCountSubtitle = subtitle,
        timeText = split.first,
        consistencyName = latest.consistency.ifBlank { "\u2014" },
        consistencyKey = normalizeBowelConsistency(latest.consistency),
        urgencyName = latest.urgencyLabel,
        urgencyKey = latest.urgencyKey,
        colorName = latest.colorName,
        colorKey = latest.colorKey,
        colorStatus = bowelColorStatus(latest.colorKey),
        painLevel = pain,
        overallStatus = bowelOverallStatus(pain, latest.urgencyKey),
        hasRecentLog = true,
        actionTitle = actionTitle
    )
    // The status title is set in a second step because bowelStatusTitle reads colorStatus and
    // overallStatus from the finished state.
    return state.copy(statusTitle = bowelStatusTitle(state))
}

private fun bowelStatusTitle(data: BowelDashboardState): String =
    if (bowelNeedsAttention(data)) "Needs attention" else "Looking good"

/**
 * Attention is needed when overallStatus is "High" or "Severe", or when the colour status is
 * "Review". A pale colour warns on its chip but does not trigger this.
 */
private fun bowelNeedsAttention(data: BowelDashboardState): Boolean {
    return data.overallStatus == "High" ||
        data.overallStatus == "Severe" ||
        data.colorStatus == "Review"
}

/**
 * Only red and black, in any letter case, give "Review". Null and every other slug give "Normal".
 */
private fun bowelColorStatus(slug: String?): String =
    when (slug?.lowercase(Locale.US)) {
        "red", "black" -> "Review"
        else -> "Normal"
    }

/**
 * Trims, lowercases with Locale.US and turns spaces into underscores before mapping. For example,
 * " Sausage shaped " becomes "sausage_shaped", which maps to "normal". Unlisted values pass
 * through in their normalized form, so "watery" stays "watery".
 */
private fun normalizeBowelConsistency(value: String): String {
    val normalized = value.trim().lowercase(Locale.US).replace(' ', '_')
    return when (normalized) {
        "smooth_soft", "sausage_shaped" -> "normal"
        "separate_hard_lumps", "pellets" -> "pellet_like"
        "sausage_shaped_but_lumpy" -> "hard"
        "soft_balls" -> "soft"
        "fluffy" -> "loose"
        "watery_no_solids" -> "watery"
        else -> normalized
    }
}

/**
 * Splits at the first comma and swaps the halves. "Yesterday, 8:15 PM" gives ("8:15 PM",
 * "Yesterday"), and later commas stay in the first element. A label without a comma gives (value,
 * "Today").
 */
private fun splitBowelTimeLabel(value: String): Pair<String, String> {
    if (!value.contains(',')) return value to "Today"
    val parts = value.split(',', limit = 2)
    return (parts.getOrNull(1)?.trim() ?: value) to (parts.firstOrNull()?.trim() ?: "")
}

/**
 * Warning rules: red, black or pale colour; a non-normal form key; pain of 4 or more; or high or
 * medium urgency, ignoring case.
 */
private fun bowelIsWarning(kind: BowelPieKind, data: BowelDashboardState): Boolean {
    return when (kind) {
        BowelPieKind.COLOR -> isAttentionColor(data.colorKey)
        BowelPieKind.FORM -> isAttentionForm(data.consistencyKey)
        BowelPieKind.PAIN -> data.painLevel >= 4
        BowelPieKind.URGENCY -> {
            data.urgencyKey.equals("high", ignoreCase = true) ||
                data.urgencyKey.equals("medium", ignoreCase = true)
        }
    }
}

private fun isAttentionColor(slug: String?): Boolean {
    return when (slug?.lowercase(Locale.US)) {
        "red", "black", "pale" -> true
        else -> false
    }
}

/**
 * Matches the keys produced by normalizeBowelConsistency other than "normal". Null gives false.
 */
private fun isAttentionForm(slug: String?): Boolean {
    return when (slug?.lowercase(Locale.US)) {
        "pellet_like", "watery", "hard", "soft", "loose" -> true
        else -> false
    }
}

/**
 * Gives each ring a fixed fill per lowercased key. Unknown or null keys fall back to a small fill
 * when a log exists and to 0 when none does. For example, colour "Red" gives 0.95.
 */
internal fun bowelProgress(kind: BowelPieKind, data: BowelDashboardState): Float {
    return when (kind) {
        BowelPieKind.COLOR -> when (data.colorKey?.lowercase(Locale.US)) {
            "green" -> 0.55f
            "brown", "dark_brown" -> 0.35f
            "yellow" -> 0.55f
            "red" -> 0.95f
            "black" -> 0.95f
            "pale" -> 0.72f
            else -> if (data.hasRecentLog) 0.30f else 0f
        }
        BowelPieKind.FORM -> when (data.consistencyKey?.lowercase(Locale.US)) {
            "normal" -> 0.30f
            "hard" -> 0.65f
            "soft" -> 0.55f
            "loose" -> 0.80f
            "watery" -> 0.95f
            "pellet_like" -> 0.65f
            else -> if (data.hasRecentLog) 0.25f else 0f
        }
        // Pain fills linearly over a 0 to 10 scale and is clamped. Pain 4 gives 0.4; 12 gives 1.0;
        // a negative value gives 0.
        BowelPieKind.PAIN -> (data.painLevel / 10.0f).coerceIn(0.0f, 1.0f)
        BowelPieKind.URGENCY -> when (data.urgencyKey?.lowercase(Locale.US)) {
            "low" -> 0.28f
            "medium" -> 0.58f
            "high" -> 0.92f
            else -> if (data.hasRecentLog) 0.20f else 0f
        }
    }
}

private fun bowelCenterText(kind: BowelPieKind, data: BowelDashboardState): String {
    // toInt truncates toward zero, so the percent is the whole part of the fill. Red colour gives
    // "95%". This shows the target value, not the animated one.
    val percent = (bowelProgress(kind, data) * 100.0f).toInt()
    return "$percent%"
}

@Composable
private fun bowelDetailValue(kind: BowelPieKind, data: BowelDashboardState): String = when (kind) {
    // When a key is null, the display name is localized instead.
    BowelPieKind.COLOR -> localizeUrineOrBowelToken(data.colorKey ?: data.colorName)
    BowelPieKind.FORM -> localizeBowelConsistencyLabel(data.consistencyKey ?: data.consistencyName)
    BowelPieKind.PAIN -> "${data.painLevel}/10"
    BowelPieKind.URGENCY -> localizeUrineOrBowelToken(data.urgencyKey ?: data.urgencyName)
}

@Composable
private fun bowelDetailHint(kind: BowelPieKind, data: BowelDashboardState): String = when (kind) {
    BowelPieKind.COLOR -> {
        // The colour hint follows colorStatus, so only red and black get the review hint; pale
        // gets the normal hint.
        if (data.colorStatus == "Review") {
            stringResource(R.string.wellness_bowel_hint_review_color)
        } else {
            stringResource(R.string.wellness_bowel_hint_normal)
        }
    }
    BowelPieKind.FORM -> {
        if (bowelIsWarning(BowelPieKind.FORM, data)) {
            stringResource(R.string.wellness_bowel_hint_watch_form)
        } else {
            stringResource(R.string.wellness_bowel_hint_healthy_form)
        }
    }
    // The high-pain branch must come first: pain 8 also meets the >= 4 test.
    BowelPieKind.PAIN -> when {
        data.painLevel >= 7 -> stringResource(R.string.wellness_bowel_hint_high_pain)
        data.painLevel >= 4 -> stringResource(R.string.wellness_bowel_hint_moderate)
        else -> stringResource(R.string.wellness_bowel_hint_low_pain)
    }
    // Urgency keys outside high, medium and low show an em dash instead of a hint.
    BowelPieKind.URGENCY -> when (data.urgencyKey?.lowercase(Locale.US)) {
        "high" -> stringResource(R.string.wellness_urine_hint_high_urgency)
        "medium" -> stringResource(R.string.wellness_urine_hint_moderate)
        "low" -> stringResource(R.string.wellness_urine_hint_comfortable)
        else -> "\u2014"
    }
}

private fun displayBowelToken(raw: String): String {
    val spaced = raw.replace('_', ' ')
    val words = spaced.split(' ').filter { it.isNotBlank() }
    return words.joinToString(" ") { word ->
        word.replaceFirstChar { it.uppercase() }
    }
}
