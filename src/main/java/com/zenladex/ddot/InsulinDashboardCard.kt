/*
 * Renders a home-screen insulin card from an InsulinDashboardState: a header, then a spinner, an
 * empty-state note or four selectable ring charts with a detail panel and latest-dose row, and
 * always a log button. The only local state is which ring is selected. InsulinDashboardCard holds
 * it and passes it down to both the ring row and the detail panel, so tapping a chip changes both.
 * Each chip derives its fill, warning flag, colours and centre label from the private pie helpers
 * at the bottom. They all branch exhaustively on InsulinPieKind, so a new kind must be handled in
 * every when before the file compiles.
 */
package com.zenladex.ddot

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.Vaccines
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private palette. InsWarning replaces a ring's own accent whenever insulinPieIsWarning is
 * true, and InsDetailShape is shared by the empty note, detail panel and latest-dose row so their
 * corners match.
 */
private val InsInk           = Color(0xFF1A1C24)
private val InsMuted         = Color(0xFF737986)
private val InsPurple        = Color(0xFF7359BF)
private val InsBlue          = Color(0xFF0A6BA3)
private val InsLatestBlue    = Color(0xFF387AEB)
private val InsTeal          = Color(0xFF2E9E8C)
private val InsOrange        = Color(0xFFF28C33)
private val InsWarning       = Color(0xFFEB6138)
private val InsDetailBg      = Color(0xFFF5F7FA)
private val InsLatestBg      = Color(0xFFF7F5FF)
private val InsDetailShape   = RoundedCornerShape(14.dp)

/**
 * The caller owns loading and data; this composable only renders them and reports taps through
 * onLogInsulin and onOpenDetail. modelImageWidth sets the header image's width and, through a
 * fixed ratio, its height.
 */
@Composable
fun InsulinDashboardCard(
    state: InsulinDashboardState,
    isLoading: Boolean,
    onLogInsulin: () -> Unit,
    modifier: Modifier = Modifier,
    modelImageWidth: Dp = 84.dp,
    onOpenDetail: (() -> Unit)? = null,
) {
    // The selected ring defaults to Today and is held with remember, so it survives recomposition
    // but resets if the card leaves composition. It lives above the loading branch, so the choice
    // is kept while the spinner shows.
    var selectedPie by remember { mutableStateOf(InsulinPieKind.Today) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // The Box lets the open icon be layered over the column's top-right corner instead of
        // taking its own row; it is drawn after the column, so it sits on top.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                InsulinDashboardHeader(state = state, modelImageWidth = modelImageWidth)

                // Loading is checked first, so while isLoading is true the rings are hidden
                // whatever state holds. The empty note appears only when not loading and
                // hasRecentLog is false.
                if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = InsBlue) }
                } else if (!state.hasRecentLog) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .background(InsDetailBg, InsDetailShape)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            stringResource(R.string.home_insulin_empty_title),
                            color = InsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        Text(
                            stringResource(R.string.home_insulin_empty_body),
                            color = InsMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            lineHeight = 18.sp,
                        )
                    }
                } else {
                    // The chip row and the detail panel read the same selectedPie, so a chip tap
                    // writes it here and both recompose with the new kind.
                    InsulinDashboardPiesRow(
                        state = state,
                        selectedPie = selectedPie,
                        onSelectPie = { selectedPie = it },
                    )
                    InsulinDashboardSelectedPieDetail(state = state, kind = selectedPie)
                    // Reached only when hasRecentLog is true, so the latest-dose fields are never
                    // shown without a recent log.
                    InsulinDashboardLatestDoseRow(state = state)
                }

                // Placed outside the branches, so the log action is offered while loading and when
                // nothing is logged yet.
                InsulinDashboardLogButton(onClick = onLogInsulin)
            }

            // A null onOpenDetail removes the icon entirely rather than showing a disabled one.
            if (onOpenDetail != null) {
                // Modifier order matters. Size, clip, then background gives a 34dp translucent
                // circle. Clickable before the inner 10dp padding makes the whole circle the touch
                // target, and the padding leaves a 14dp glyph in the middle.
                Icon(
                    Icons.Default.ArrowOutward,
                    contentDescription = stringResource(R.string.home_insulin_cd_open),
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 10.dp)
                        .size(34.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.7f))
                        .clickable(onClick = onOpenDetail)
                        .padding(10.dp),
                    tint = InsInk,
                )
            }
        }
    }
}

/**
 * The left column takes all remaining width through weight, so the image keeps its fixed width on
 * the right and long titles ellipsize instead of pushing it.
 */
@Composable
private fun InsulinDashboardHeader(state: InsulinDashboardState, modelImageWidth: Dp) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = stringResource(R.string.home_insulin_title),
                    color = InsInk, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                Text(
                    text = localizeInsulinLogSubtitle(state.logCount24h),
                    color = InsMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The time chip needs both a recent log and a real time. "—" is the placeholder
                // that the pie helpers also treat as no value, so it never appears inside a chip.
                if (state.hasRecentLog && state.latestTimeText != "—") {
                    Row(
                        modifier = Modifier.background(InsBlue.copy(alpha = 0.1f), CircleShape)
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.AccessTime, contentDescription = null,
                            modifier = Modifier.size(11.dp), tint = InsBlue)
                        Text(state.latestTimeText, color = InsBlue, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The status pill is always shown. Its background switches between two tints on
                // state.isCautionStatus, while the text colour stays InsInk.
                Text(
                    text = localizeInsulinStatusTitle(state.statusTitle),
                    modifier = Modifier.background(
                        if (state.isCautionStatus) Color(0xFFFFF0E8) else Color(0xFFF0FAF3), CircleShape)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    color = InsInk, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        // Height is 1.1 times the width, so the default 84dp gives 92.4dp. ContentScale.Fit keeps
        // the drawable's aspect ratio inside that box.
        Image(
            painter = painterResource(id = R.drawable.insulin_model),
            contentDescription = null,
            modifier = Modifier.width(modelImageWidth).height(modelImageWidth * 1.1f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun InsulinDashboardPiesRow(
    state: InsulinDashboardState,
    selectedPie: InsulinPieKind,
    onSelectPie: (InsulinPieKind) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One chip per InsulinPieKind in declaration order, each weighted 1f, so the four share
        // the row width equally.
        InsulinPieKind.entries.forEach { kind ->
            InsulinInteractivePieChip(
                kind = kind, state = state,
                isSelected = selectedPie == kind,
                onClick = { onSelectPie(kind) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Everything shown is derived from kind and state on each recomposition. isSelected only changes
 * the tint, scale and label weight.
 */
@Composable
private fun InsulinInteractivePieChip(
    kind: InsulinPieKind,
    state: InsulinDashboardState,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fill animates over 720 ms toward the derived progress. On first composition it starts at
    // the target, so only later changes animate. The label includes the kind so each ring's
    // animation can be told apart in tooling.
    val animatedProgress by animateFloatAsState(
        targetValue = insulinPieProgress(kind, state),
        animationSpec = tween(720),
        label = "insulin-pie-${kind.name}",
    )
    // Warning is computed once and feeds both the accent and the gradient, so the track, chip tint
    // and ring switch together.
    val isWarning = insulinPieIsWarning(kind, state)
    val accent = insulinPieAccent(kind, isWarning)

    // Clip precedes background and clickable so the selection tint and ripple follow the rounded
    // corners. Padding comes after clickable, so the padded area still takes taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) accent.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.size(62.dp)
                .scale(if (isSelected) 1.06f else 1.0f)
                .background(accent.copy(alpha = if (isSelected) 0.12f else 0.05f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(54.dp)) {
                // The stroke is centred on the arc path, so the diameter is reduced by one stroke
                // width and the square is centred. On the 54dp canvas with a 7dp stroke, the
                // diameter is 47dp and topLeft sits 3.5dp in, keeping the stroke's outer edge on
                // the canvas edge.
                val strokeWidth = 7.dp.toPx()
                val diameter = size.minDimension - strokeWidth
                val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
                val arcSize = Size(diameter, diameter)

                // A faint full-circle track under the progress arc, so an empty ring still shows
                // its outline.
                drawArc(
                    color = accent.copy(alpha = 0.14f),
                    startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = topLeft, size = arcSize,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                // Rotated to start at the top; sweeps clockwise. Progress 0 is raised to
                // 0.001, a 0.36-degree sweep that the round cap draws as a dot; progress 0.75
                // sweeps 270 degrees.
                rotate(degrees = -90f) {
                    drawArc(
                        brush = Brush.sweepGradient(
                            colors = insulinPieGradientColors(kind, isWarning),
                        ),
                        startAngle = 0f,
                        sweepAngle = animatedProgress.coerceAtLeast(0.001f) * 360f,
                        useCenter = false, topLeft = topLeft, size = arcSize,
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
            }
            // The Box's centre alignment draws this over the canvas. One line with ellipsis keeps
            // long dose text inside the 62dp circle.
            Text(
                text = insulinPieCenterText(kind, state),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = InsInk, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        // localizeInsulinPieTitle receives the enum constant's name, so renaming a kind changes
        // the key it is given.
        Text(
            text = localizeInsulinPieTitle(kind.name),
            color = if (isSelected) InsInk else InsMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Title and body are built in code by the kind-specific helpers below, not read from string
 * resources like the header text.
 */
@Composable
private fun InsulinDashboardSelectedPieDetail(state: InsulinDashboardState, kind: InsulinPieKind) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(InsDetailBg, InsDetailShape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(insulinPieDetailTitle(kind, state), color = InsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(insulinPieDetailBody(kind, state), color = InsMuted, fontSize = 13.sp,
            fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    }
}

/**
 * The type is passed through localizeInsulinType before being joined to the dose text with a
 * bullet; the name and time are shown as stored.
 */
@Composable
private fun InsulinDashboardLatestDoseRow(state: InsulinDashboardState) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(InsLatestBg, InsDetailShape).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).background(InsPurple.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Vaccines, contentDescription = null,
                modifier = Modifier.size(16.dp), tint = InsPurple)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(state.latestName, color = InsInk, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(
                text = "${localizeInsulinType(state.latestType)} • ${state.latestDoseText}",
                color = InsMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
        Text(state.latestTimeText, color = InsBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The whole row is the button. Clip before background and clickable keeps the fill and ripple
 * within the 12dp corners.
 */
@Composable
private fun InsulinDashboardLogButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(InsBlue)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Add, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = Color.White)
        Text(stringResource(R.string.home_insulin_log),
            modifier = Modifier.weight(1f),
            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
            modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.85f))
    }
}

// ---------------------------------------------------------------------------
// Pie-logic helpers
// ---------------------------------------------------------------------------

private fun insulinPieProgress(kind: InsulinPieKind, state: InsulinDashboardState): Float =
    when (kind) {
        // Today fills against 40 units: 30 units gives 0.75, and 50 gives 1.25, clamped to 1.
        InsulinPieKind.Today   -> (state.todayUnits / 40f).coerceIn(0f, 1f)
        // The dose text is parsed by dropping a trailing " U" and reading an Int, then measured
        // against 20 units. "12 U" gives 0.6. "—", a decimal such as "5.5 U", or any other format
        // reads as null and so gives 0. Only the outer coerceIn clamps this branch, so "25 U"
        // becomes 1.
        InsulinPieKind.Latest  -> (state.latestDoseText.removeSuffix(" U").toIntOrNull() ?: 0) / 20f
        // Four logs in 24 hours fill the ring, so 3 logs gives 0.75.
        InsulinPieKind.Logs    -> (state.logCount24h / 4f).coerceIn(0f, 1f)
        // Same parse and 20-unit scale as Latest, applied to averageDoseText.
        InsulinPieKind.Average -> (state.averageDoseText.removeSuffix(" U").toIntOrNull() ?: 0) / 20f
    }.coerceIn(0f, 1f)

private fun insulinPieIsWarning(kind: InsulinPieKind, state: InsulinDashboardState): Boolean =
    when (kind) {
        // Uses the same 40-unit point at which the Today ring is full, so the ring turns to
        // warning colours exactly when it fills: 40 units gives progress 1 and a warning.
        InsulinPieKind.Today   -> state.todayUnits >= 40
        // Zero logs in 24 hours is flagged, which is also when the Logs ring is empty.
        InsulinPieKind.Logs    -> state.logCount24h == 0
        InsulinPieKind.Latest  -> false
        InsulinPieKind.Average -> false
    }

private fun insulinPieAccent(kind: InsulinPieKind, isWarning: Boolean): Color =
    if (isWarning) InsWarning else when (kind) {
        InsulinPieKind.Today   -> InsPurple
        InsulinPieKind.Latest  -> InsLatestBlue
        InsulinPieKind.Logs    -> InsTeal
        InsulinPieKind.Average -> InsOrange
    }

private fun insulinPieGradientColors(kind: InsulinPieKind, isWarning: Boolean): List<Color> =
    if (isWarning) listOf(Color(0xFFFFB873), InsWarning)
    else when (kind) {
        InsulinPieKind.Today   -> listOf(Color(0xFFB79EFA), Color(0xFF6148B8))
        InsulinPieKind.Latest  -> listOf(Color(0xFF8CBFFF), Color(0xFF1F61E0))
        InsulinPieKind.Logs    -> listOf(Color(0xFF73E0C7), Color(0xFF1A8573))
        InsulinPieKind.Average -> listOf(Color(0xFFFFD173), Color(0xFFEB6B1F))
    }

private fun insulinPieCenterText(kind: InsulinPieKind, state: InsulinDashboardState): String =
    when (kind) {
        // Zero units shows "—" rather than "0U"; 12 units shows "12U".
        InsulinPieKind.Today   -> if (state.todayUnits > 0) "${state.todayUnits}U" else "—"
        // Spaces are removed to fit the circle, so "12 U" becomes "12U".
        InsulinPieKind.Latest  -> if (state.hasRecentLog) state.latestDoseText.replace(" ", "") else "—"
        // Logs always shows a number, including 0.
        InsulinPieKind.Logs    -> state.logCount24h.toString()
        InsulinPieKind.Average -> if (state.averageDoseText == "—") "—" else state.averageDoseText.replace(" ", "")
    }

private fun insulinPieDetailTitle(kind: InsulinPieKind, state: InsulinDashboardState): String =
    when (kind) {
        InsulinPieKind.Today   -> "${state.todayUnits} U today"
        InsulinPieKind.Latest  -> "${state.latestName} • ${state.latestDoseText}"
        // The plural suffix is added for every count except 1: 1 gives "1 log in 24h", and 0 gives
        // "0 logs in 24h".
        InsulinPieKind.Logs    -> { val s = if (state.logCount24h == 1) "" else "s"; "${state.logCount24h} log$s in 24h" }
        InsulinPieKind.Average -> "Average dose ${state.averageDoseText}"
    }

private fun insulinPieDetailBody(kind: InsulinPieKind, state: InsulinDashboardState): String =
    when (kind) {
        InsulinPieKind.Today   -> if (state.todayUnits == 0) "No insulin logged since midnight." else "Total units logged today across all injection types."
        // The raw latestType is used here, while the latest-dose row passes it through
        // localizeInsulinType first.
        InsulinPieKind.Latest  -> "${state.latestType} at ${state.latestTimeText}."
        // The body reads logCount7d while the title counts 24 hours, so the panel gives both
        // windows. A zero weekly count switches to a prompt.
        InsulinPieKind.Logs    -> if (state.logCount7d == 0) "Log doses to see your weekly pattern." else "${state.logCount7d} logs in the last 7 days."
        InsulinPieKind.Average -> "Mean dose size over your last 7 days of insulin logs."
    }
