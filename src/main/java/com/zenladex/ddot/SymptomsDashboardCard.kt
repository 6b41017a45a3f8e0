/*
 * Renders a symptoms card for a wellness dashboard and builds the state it shows. Two mappers turn
 * either a SymptomsWellnessCardState or a single WellnessRecord into a SymptomsDashboardState,
 * filling in the log-count text, the time, the per-symptom severities and a status title.
 * SymptomsDashboardCard shows a spinner, a row of animated ring chips with a detail strip, or an
 * empty message, and always ends with a log button. Ring fill, warning colour, centre text and
 * hints all come from the pure helpers at the bottom, which share the same severity thresholds of
 * 4 and 7. The header matches the English status strings produced by symptomsStatusTitle, so those
 * literals must change together.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.Animatable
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

/**
 * Fixed palette used by every composable below; SymptomsWarning replaces a kind's own accent
 * whenever symptomsIsWarning is true for that kind.
 */
private val SymptomsInk = Color(0xFF1A1C24)
private val SymptomsMuted = Color(0xFF737A8A)
private val SymptomsPrimary = Color(0xFF087BAC)
private val SymptomsWarning = Color(0xFFEB6138)
private val SymptomsSoftPeach = Color(0xFFFFF5E6)

/**
 * The when has no else branch, so Kotlin makes it cover every SymptomsPieKind entry. Adding a kind
 * without a title here will not compile.
 */
@Composable
private fun localizedTitle(kind: SymptomsPieKind): String = when (kind) {
    SymptomsPieKind.HEADACHE -> stringResource(R.string.wellness_symptoms_pie_headache)
    SymptomsPieKind.FATIGUE -> stringResource(R.string.wellness_symptoms_pie_fatigue)
    SymptomsPieKind.PEAK -> stringResource(R.string.wellness_symptoms_pie_peak)
    SymptomsPieKind.COMFORT -> stringResource(R.string.wellness_symptoms_pie_comfort)
}

/**
 * Only the first entry of recordCards feeds the card. The count text uses singular wording for
 * exactly 1 and the plural template for every other non-zero value.
 */
fun SymptomsWellnessCardState.toSymptomsDashboardState(): SymptomsDashboardState {
    val logText = when (twentyFourHourLogCount) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$twentyFourHourLogCount logs in the last 24 hours"
    }
    val ui = recordCards.firstOrNull()
    // With no record card, the state keeps its default values except for the subtitle, the
    // prompt-style status title and the action title. symptomsStatusTitle is not consulted in that
    // case.
    if (ui == null) {
        return SymptomsDashboardState(
            logCountSubtitle = logText,
            statusTitle = "Log your symptoms",
            actionTitle = actionTitle,
        )
    }

    // Keeps only the time half of labels like "Yesterday, 9:15 AM", giving "9:15 AM". A label with
    // no comma is used whole.
    val (timePart, _) = ui.timeText.splitSymptomsTimeLabel()
    val state = SymptomsDashboardState(
        logCountSubtitle = logText,
        timeText = timePart,
        headache = ui.headache,
        fatigue = ui.fatigue,
        headacheSeverity = ui.headacheSeverity,
        fatigueSeverity = ui.fatigueSeverity,
        hasRecentLog = true,
        actionTitle = actionTitle,
    )

    // The status title is derived from hasAnySymptom and peakSeverity on the state itself, so the
    // state has to exist before the title can be computed and copied in.
    return state.copy(
        statusTitle = state.symptomsStatusTitle(),
    )
}

/**
 * Maps one raw record and assumes it counts as a recent log, so hasRecentLog is true even when
 * data is null. logCount24h only affects the subtitle.
 */
fun WellnessRecord.toSymptomsDashboardState(logCount24h: Int = 1): SymptomsDashboardState {
    val headache = data?.headache

    val fatigue = data?.fatigue
    // A per-symptom severity outside 1..10 is dropped, and then the shared symptomSeverity is used
    // only if headache is flagged true. For example, headacheSeverity 0, symptomSeverity 6 and
    // headache true give 6. If headache is false or null, the result is null.
    val headacheSeverity = data?.headacheSeverity?.takeIf { it in 1..10 }
        ?: data?.symptomSeverity?.takeIf { headache == true && it in 1..10 }
    // Same fallback as headache. If both symptoms are flagged and only symptomSeverity is set,
    // both get that same value.
    val fatigueSeverity = data?.fatigueSeverity?.takeIf { it in 1..10 }
        ?: data?.symptomSeverity?.takeIf { fatigue == true && it in 1..10 }
    val logText = when (logCount24h) {
        0 -> "No logs in the last 24 hours"
        1 -> "1 log in the last 24 hours"
        else -> "$logCount24h logs in the last 24 hours"
    }
    // The "—" fallback passed here is the same literal SymptomsHeader checks before showing the
    // time pill.
    val timeText = AppDateTime.formatApiUtc(recordedAt, "h:mm a", "—", Locale.US)
    val state = SymptomsDashboardState(
        logCountSubtitle = logText,
        timeText = timeText,
        headache = headache,
        fatigue = fatigue,
        headacheSeverity = headacheSeverity,
        fatigueSeverity = fatigueSeverity,
        hasRecentLog = true,
        actionTitle = "Log symptoms",
    )

    return state.copy(
        statusTitle = state.symptomsStatusTitle(),
    )
}

@Composable
fun SymptomsDashboardCard(
    state: SymptomsDashboardState,
    isLoading: Boolean = false,
    onLogSymptoms: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on hasRecentLog, so the selection resets to HEADACHE whenever the card switches
    // between the logged and empty layouts.
    var selectedPie by remember(state.hasRecentLog) { mutableStateOf(SymptomsPieKind.HEADACHE) }
    // One Animatable per kind, created once and starting at 0. The effect below drives them, and
    // the chips read their current values.
    val progressAnimations = remember {
        SymptomsPieKind.entries.associateWith { Animatable(0f) }
    }

    // Restart the ring animations whenever the logged symptoms change.
    LaunchedEffect(
        "${state.headache == true}|${state.fatigue == true}|${state.headacheSeverity}|${state.fatigueSeverity}",
        state.hasRecentLog,
    ) {
        // Every restart snaps all rings back to zero, so they always grow from empty. When there
        // is no recent log, they simply stay at zero.
        progressAnimations.forEach { (_, anim) -> anim.snapTo(0f) }
        if (!state.hasRecentLog) return@LaunchedEffect
        // Each ring animates in its own child coroutine of the effect, so a key change cancels all
        // of them together. The start delays are 120, 210, 300 and 390 ms for indices 0 to 3, so
        // the last ring finishes about 1170 ms after the restart.
        SymptomsPieKind.entries.forEachIndexed { index, kind ->
            launch {
                delay((120 + index * 90).toLong())
                // The target is the same value symptomsProgress gives the centre text, so the
                // percentage shows its final number while the ring is still filling.
                progressAnimations[kind]?.animateTo(
                    targetValue = symptomsProgress(kind, state),
                    animationSpec = tween(durationMillis = 780),
                )
            }
        }
    }

    // A Box is used so the optional detail arrow can sit over the top-right corner of the column.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(top = 16.dp, start = 18.dp, end = 18.dp, bottom = 18.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            SymptomsHeader(state = state)

            // Loading takes priority: while isLoading is true, the chips and the empty text are
            // both hidden, whatever the state holds.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = SymptomsPrimary,
                        strokeWidth = 3.dp,
                    )
                }
            } else if (state.hasRecentLog) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every chip gets weight 1f, so they split the row's width equally. Reading
                    // the Animatable value during composition redraws each chip on every animation
                    // frame.
                    SymptomsPieKind.entries.forEach { kind ->
                        SymptomsPieChip(
                            kind = kind,
                            progress = progressAnimations[kind]?.value ?: 0f,
                            centerText = symptomsCenterText(kind, state),
                            isSelected = selectedPie == kind,
                            isWarning = symptomsIsWarning(kind, state),
                            onClick = { selectedPie = kind },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Shows the values for whichever chip was tapped last. This is HEADACHE until the
                // user taps another chip or hasRecentLog changes.
                SymptomsSelectedDetail(
                    kind = selectedPie,
                    state = state,
                )
            } else {
                Text(
                    text = stringResource(R.string.wellness_symptoms_empty),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = SymptomsSoftPeach.copy(alpha = 0.7f),
                            shape = RoundedCornerShape(16.dp),
                        )
                        .padding(16.dp),
                    color = SymptomsMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The log button is placed after the if chain, so it shows in the loading, logged and
            // empty layouts alike.
            SymptomsLogButton(
                title = localizeWellnessActionTitle(state.actionTitle),
                onClick = onLogSymptoms,
            )
        }

        // The arrow is only drawn when a detail callback is supplied. It is declared after the
        // Column so it lies on top of the header, with a 36 dp tap target.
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
                    contentDescription = stringResource(R.string.wellness_cd_symptoms_details),
                    modifier = Modifier.size(18.dp),
                    tint = SymptomsInk,
                )
            }
        }
    }
}

@Composable
private fun SymptomsHeader(state: SymptomsDashboardState) {
    // The chip turns orange only for the two higher status strings returned by
    // symptomsStatusTitle. Any other title, including "Log your symptoms", gets the green
    // background.
    val isStatusWarning = state.statusTitle == "Needs care" || state.statusTitle == "Monitor"

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = stringResource(R.string.wellness_symptoms_title),
                    color = SymptomsInk,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The subtitle is the English text built by the mappers above, and it is passed
                // through localizeLogsSubtitleEnglish before display.
                Text(
                    text = localizeLogsSubtitleEnglish(state.logCountSubtitle),
                    color = SymptomsMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The time pill is skipped when the time is the "—" fallback, so it never shows a
                // placeholder.
                if (state.hasRecentLog && state.timeText != "—") {
                    Row(
                        modifier = Modifier
                            .background(
                                color = SymptomsPrimary.copy(alpha = 0.10f),
                                shape = RoundedCornerShape(percent = 50),
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.AccessTime,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = SymptomsPrimary,
                        )
                        Text(
                            text = state.timeText,
                            color = SymptomsPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                if (state.hasRecentLog) {
                    Text(
                        text = localizeWellnessStatusChip(state.statusTitle),
                        color = SymptomsInk,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(
                                color = if (isStatusWarning) Color(0xFFFFF0E6) else Color(0xFFF0FAF2),
                                shape = RoundedCornerShape(percent = 50),
                            )
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                    )
                }
            }
        }

        // The right padding keeps the image clear of the overlaid detail arrow in the card's
        // top-right corner.
        Image(
            painter = painterResource(R.drawable.symptoms_model),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 22.dp)
                .width(84.dp)
                .height(92.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun SymptomsPieChip(
    kind: SymptomsPieKind,
    progress: Float,
    centerText: String,
    isSelected: Boolean,
    isWarning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A warning swaps both the solid accent and the ring gradient for the warning orange pair. The
    // gradient is taken from the kind otherwise.
    val accent = if (isWarning) SymptomsWarning else kind.accent
    val colors = if (isWarning) {
        listOf(Color(0xFFFFB873), SymptomsWarning)
    } else {
        kind.gradient
    }

    // Clipping comes first so the selected tint and border follow the rounded shape. Passing
    // indication = null removes the ripple, and padding after clickable makes the padded area part
    // of the tap target.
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
        // A 62 dp tinted disc sits behind a 54 dp canvas, leaving a halo around the ring. The halo
        // is stronger when the chip is selected.
        Box(
            modifier = Modifier.size(62.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(62.dp)
                    .background(
                        color = accent.copy(alpha = if (isSelected) 0.12f else 0.05f),
                        shape = CircleShape,
                    ),
            )
            Canvas(modifier = Modifier.size(54.dp)) {
                val strokeWidth = 6.dp.toPx()
                // A full faint circle is drawn first as the track, so an empty or partly filled
                // ring still shows its outline.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                if (progress > 0f) {
                    // Sweep is progress times 360. For example, 0.8 becomes 288 degrees.
                    val sweep = (progress.coerceAtLeast(0.001f) * 360f)
                    // Arc angles and sweep gradients both start at three o'clock. Rotating the
                    // whole drawing by -90 makes both begin at twelve o'clock, so the gradient
                    // runs in step with the arc.
                    rotate(degrees = -90f) {
                        drawArc(
                            brush = Brush.sweepGradient(colors + colors.last()),
                            startAngle = 0f,
                            sweepAngle = sweep,
                            useCenter = false,
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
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

        // The label takes the accent colour when the chip is either selected or warning, and the
        // muted grey otherwise.
        Text(
            text = localizedTitle(kind),
            color = when {
                isSelected -> accent
                isWarning -> accent
                else -> SymptomsMuted
            },
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun SymptomsSelectedDetail(
    kind: SymptomsPieKind,
    state: SymptomsDashboardState,
) {
    // This uses the same warning rule as the chip, so the strip's colours match the selected ring.
    val isWarning = symptomsIsWarning(kind, state)
    val accent = if (isWarning) SymptomsWarning else kind.accent

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = accent.copy(alpha = 0.08f),
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = accent.copy(alpha = 0.18f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two stacked circles make the marker: a faint 10 dp halo with a solid 6 dp dot centred on
        // it.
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
            text = localizedTitle(kind),
            color = SymptomsInk,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = symptomsDetailValue(kind, state),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // The weighted spacer pushes the hint to the right edge, whatever the length of the title
        // and value.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = symptomsDetailHint(kind, state),
            color = if (isWarning) accent else SymptomsMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun SymptomsLogButton(
    title: String,
    onClick: () -> Unit,
) {
    // Clipping before the background and clickable keeps both the fill and the press feedback
    // inside the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SymptomsPrimary)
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
 * Thresholds: any peak of 7 or more is "Needs care", 4 to 6 is "Monitor", and lower is "Mild
 * today". For example, a peak of 5 gives "Monitor". SymptomsHeader compares against these exact
 * strings.
 */
private fun SymptomsDashboardState.symptomsStatusTitle(): String = when {
    !hasAnySymptom -> "Looking good"
    peakSeverity >= 7 -> "Needs care"
    peakSeverity >= 4 -> "Monitor"
    else -> "Mild today"
}

/**
 * A flagged symptom with no severity counts as 1 and so never warns. PEAK warns on peakSeverity
 * alone, while COMFORT also requires at least one symptom.
 */
private fun symptomsIsWarning(kind: SymptomsPieKind, state: SymptomsDashboardState): Boolean = when (kind) {
    SymptomsPieKind.HEADACHE -> state.headache == true && (state.headacheSeverity ?: 1) >= 4
    SymptomsPieKind.FATIGUE -> state.fatigue == true && (state.fatigueSeverity ?: 1) >= 4
    SymptomsPieKind.PEAK -> state.peakSeverity >= 4
    SymptomsPieKind.COMFORT -> state.hasAnySymptom && state.peakSeverity >= 4
}

/**
 * Returns each ring's fill in the range 0 to 1. An unflagged symptom gets a 0.08 sliver when a log
 * exists, so its ring is not blank. A flagged symptom shows severity/10 with a floor of 0.15, and
 * a missing severity counts as 3. For example, severity 1 gives 0.15 and severity 8 gives 0.8.
 */
internal fun symptomsProgress(kind: SymptomsPieKind, state: SymptomsDashboardState): Float = when (kind) {
    SymptomsPieKind.HEADACHE -> when {
        state.headache != true -> if (state.hasRecentLog) 0.08f else 0f
        else -> ((state.headacheSeverity ?: 3) / 10f).coerceIn(0.15f, 1f)
    }
    SymptomsPieKind.FATIGUE -> when {
        state.fatigue != true -> if (state.hasRecentLog) 0.08f else 0f
        else -> ((state.fatigueSeverity ?: 3) / 10f).coerceIn(0.15f, 1f)
    }
    // The floor is 0.08 with no symptoms and 0.15 with any, matching the per-symptom rings above.
    SymptomsPieKind.PEAK -> {
        val minValue = if (!state.hasAnySymptom) 0.08f else 0.15f
        (state.peakSeverity / 10f).coerceIn(minValue, 1f)
    }
    // Comfort is the inverse of the peak, clamped to at least 0.08. For example, a peak of 10
    // gives 0.08 rather than an empty ring, and no symptoms at all gives a fixed 0.92.
    SymptomsPieKind.COMFORT -> when {
        !state.hasAnySymptom -> 0.92f
        else -> (1f - state.peakSeverity / 10f).coerceIn(0.08f, 1f)
    }
}

/**
 * toInt truncates rather than rounds, so 0.459 is shown as 45%. Because it uses the target value,
 * the label does not follow the animation.
 */
private fun symptomsCenterText(kind: SymptomsPieKind, state: SymptomsDashboardState): String {
    return "${(symptomsProgress(kind, state) * 100).toInt()}%"
}

/**
 * A flagged symptom without a severity shows a yes label instead of a score.
 */
@Composable
private fun symptomsDetailValue(kind: SymptomsPieKind, state: SymptomsDashboardState): String = when (kind) {
    SymptomsPieKind.HEADACHE -> when {
        state.headache != true -> stringResource(R.string.wellness_symptoms_val_none)
        state.headacheSeverity != null -> "${state.headacheSeverity}/10"
        else -> stringResource(R.string.wellness_symptoms_val_yes)
    }
    SymptomsPieKind.FATIGUE -> when {
        state.fatigue != true -> stringResource(R.string.wellness_symptoms_val_none)
        state.fatigueSeverity != null -> "${state.fatigueSeverity}/10"
        else -> stringResource(R.string.wellness_symptoms_val_yes)
    }
    SymptomsPieKind.PEAK -> if (state.peakSeverity > 0) "${state.peakSeverity}/10" else "0/10"
    // The comfort value repeats the ring's percentage only when a symptom exists. Otherwise it
    // shows the clear label.
    SymptomsPieKind.COMFORT -> if (state.hasAnySymptom) {
        "${(symptomsProgress(SymptomsPieKind.COMFORT, state) * 100).toInt()}%"
    } else {
        stringResource(R.string.wellness_symptoms_val_clear)
    }
}

/**
 * A missing severity counts as 0 and falls to the mild hint. Any value outside 1..10 also lands on
 * mild.
 */
@Composable
private fun symptomsDetailHint(kind: SymptomsPieKind, state: SymptomsDashboardState): String = when (kind) {
    SymptomsPieKind.HEADACHE -> when {
        state.headache != true -> stringResource(R.string.wellness_symptoms_hint_clear)
        (state.headacheSeverity ?: 0) in 7..10 -> stringResource(R.string.wellness_symptoms_hint_severe)
        (state.headacheSeverity ?: 0) in 4..6 -> stringResource(R.string.wellness_symptoms_hint_moderate)
        else -> stringResource(R.string.wellness_symptoms_hint_mild)
    }
    SymptomsPieKind.FATIGUE -> when {
        state.fatigue != true -> stringResource(R.string.wellness_symptoms_hint_clear)
        (state.fatigueSeverity ?: 0) in 7..10 -> stringResource(R.string.wellness_symptoms_hint_severe)
        (state.fatigueSeverity ?: 0) in 4..6 -> stringResource(R.string.wellness_symptoms_hint_moderate)
        else -> stringResource(R.string.wellness_symptoms_hint_mild)
    }
    // The peak hints use the same 7 and 4 cut-offs as the status title, so the strip and the
    // header chip always agree on the band.
    SymptomsPieKind.PEAK -> when {
        state.peakSeverity >= 7 -> stringResource(R.string.wellness_symptoms_hint_high_load)
        state.peakSeverity >= 4 -> stringResource(R.string.wellness_symptoms_hint_elevated)
        state.hasAnySymptom -> stringResource(R.string.wellness_symptoms_hint_mild_load)
        else -> stringResource(R.string.wellness_symptoms_hint_no_load)
    }
    SymptomsPieKind.COMFORT -> when {
        !state.hasAnySymptom -> stringResource(R.string.wellness_symptoms_hint_feeling_well)
        state.peakSeverity >= 7 -> stringResource(R.string.wellness_symptoms_hint_rest_needed)
        state.peakSeverity >= 4 -> stringResource(R.string.wellness_symptoms_hint_take_easy)
        else -> stringResource(R.string.wellness_symptoms_hint_manageable)
    }
}

/**
 * Splits at the first comma and returns the time first and the label before the comma second. For
 * example, "Yesterday, 9:15 AM" gives ("9:15 AM", "Yesterday"). With no comma, the whole string is
 * the time and the second value is "Today".
 */
private fun String.splitSymptomsTimeLabel(): Pair<String, String> {
    val separatorIndex = indexOf(',')
    return if (separatorIndex == -1) {
        this to "Today"
    } else {
        val date = substring(0, separatorIndex).trim()
        val time = substring(separatorIndex + 1).trim()
        time to date
    }
}
