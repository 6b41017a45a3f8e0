/*
 * Renders a blood pressure card from a HomeBloodPressureCardState: a header with a recorded-on
 * line and an illustration, three metric tiles, a panel of recent readings and a tappable update
 * row. BloodPressureDashboardCard is the only public composable here. It parses each tile's string
 * value to an Int and grades it with systolicStatus, diastolicStatus or pulseStatus, which drive
 * the status badge. The readings panel shows a spinner, an empty message or a bar chart whose bar
 * heights come from the raw systolic and diastolic numbers. onUpdate always drives the update row,
 * while a non-null onOpenDetail turns on both the corner arrow and the All chip.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * File-wide palette shared by every composable below. Only BpSystolic and BpDiastolic are
 * internal, so other files in the same module can use them; the rest stay private to this file.
 */
private val BpInk = Color(0xFF1A1C24)
private val BpMuted = Color(0xFF737A8A)
internal val BpSystolic = Color(0xFFE63939)
internal val BpDiastolic = Color(0xFF1775EB)
private val BpPulse = Color(0xFF474D5C)
private val BpSystolicBg = Color(0xFFFFF2F2)
private val BpDiastolicBg = Color(0xFFF0F7FF)
private val BpPulseBg = Color(0xFFF5F0FC)
private val BpGreen = Color(0xFF1F9E61)
private val BpAmber = Color(0xFFF29E1F)
/**
 * Black at 7% alpha, used as the outline for the readings panel and the All chip.
 */
private val BpBorder = Color.Black.copy(alpha = 0.07f)
private val BpPrimary = Color(0xFF087BAC)

/**
 * Entry point for the card. Tile values stay strings and are parsed only to pick a badge, so text
 * that is not a whole number still shows as-is but gets a NORMAL badge. When onOpenDetail is null,
 * the corner arrow is omitted and the All chip is drawn but disabled.
 */
@Composable
fun BloodPressureDashboardCard(
    state: HomeBloodPressureCardState,
    isLoading: Boolean = false,
    onUpdate: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // A Box rather than a Column lets the detail arrow be laid over the top-right corner of the
    // content instead of taking a row of its own.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BloodPressureHeader(recordedOn = state.recordedOn)

            // All three tiles use weight(1f), so they split the row width equally whatever their
            // text length.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Example: systolic "135" parses to 135, and systolicStatus returns ELEVATED; a
                // value such as "--" fails toIntOrNull, so the elvis falls back to NORMAL.
                BloodPressureMetricTile(
                    title = stringResource(R.string.wellness_bp_systolic),
                    value = state.systolic,
                    unit = stringResource(R.string.wellness_unit_mmhg),
                    valueColor = BpSystolic,
                    background = BpSystolicBg,
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Favorite,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = BpSystolic
                        )
                    },
                    status = state.systolic.toIntOrNull()?.let(::systolicStatus)
                        ?: BloodPressureReadingStatus.NORMAL,
                    modifier = Modifier.weight(1f)
                )
                // Example: diastolic "92" reaches the first branch of diastolicStatus (>= 90) and
                // gets HIGH; "85" gets ELEVATED.
                BloodPressureMetricTile(
                    title = stringResource(R.string.wellness_bp_diastolic),
                    value = state.diastolic,
                    unit = stringResource(R.string.wellness_unit_mmhg),
                    valueColor = BpDiastolic,
                    background = BpDiastolicBg,
                    icon = {
                        Icon(
                            imageVector = Icons.Default.WaterDrop,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = BpDiastolic
                        )
                    },
                    status = state.diastolic.toIntOrNull()?.let(::diastolicStatus)
                        ?: BloodPressureReadingStatus.NORMAL,
                    modifier = Modifier.weight(1f)
                )
                // Pulse can only be NORMAL or ELEVATED, because pulseStatus has no HIGH branch.
                // For example, "110" gets ELEVATED.
                BloodPressureMetricTile(
                    title = stringResource(R.string.wellness_bp_pulse),
                    value = state.pulse,
                    unit = stringResource(R.string.wellness_unit_bpm),
                    valueColor = BpPulse,
                    background = BpPulseBg,
                    icon = {
                        Icon(
                            imageVector = Icons.Default.MonitorHeart,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = BpPulse
                        )
                    },
                    status = state.pulse.toIntOrNull()?.let(::pulseStatus)
                        ?: BloodPressureReadingStatus.NORMAL,
                    modifier = Modifier.weight(1f)
                )
            }

            // isLoading affects only this panel; the header and tiles keep showing the state
            // values while readings load.
            BloodPressureReadingsPanel(
                readings = state.readings,
                isLoading = isLoading,
                onOpenDetail = onOpenDetail
            )
            BloodPressureUpdateRow(onUpdate = onUpdate)
        }

        // The arrow is emitted after the Column, so it is drawn on top and receives taps in its
        // corner. clip(CircleShape) comes before clickable so the ripple stays inside the 36dp
        // circle.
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
                    contentDescription = stringResource(R.string.wellness_cd_bp_details),
                    modifier = Modifier.size(18.dp),
                    tint = BpInk
                )
            }
        }
    }
}

/**
 * Shows the title, an optional recorded-on subtitle, and a fixed-size illustration on the right.
 */
@Composable
private fun BloodPressureHeader(recordedOn: String) {
    // An English "Recorded on " prefix is stripped before wrapping the date with the localized resource.
    val recordedText = when {
        // A blank input yields an empty string, which the isNotBlank check further down uses to
        // hide the subtitle entirely.
        recordedOn.isBlank() -> ""
        // Example: "Recorded on X" becomes "X" after removePrefix and trim, and only then goes
        // into the resource format, so the prefix is not printed twice.
        recordedOn.startsWith("Recorded on ") ->
            stringResource(R.string.wellness_recorded_on, recordedOn.removePrefix("Recorded on ").trim())
        else -> stringResource(R.string.wellness_recorded_on, recordedOn)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = stringResource(R.string.wellness_bp_title),
                color = BpInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (recordedText.isNotBlank()) {
                Text(
                    text = recordedText,
                    color = BpMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The text Column has weight(1f), so it takes whatever width is left after this 84dp image
        // and its 22dp end padding; long titles are ellipsized rather than pushing the image out.
        Image(
            painter = painterResource(id = R.drawable.bp_model),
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
 * One reading tile: title with an icon, large value, unit and status badge. The fixed 132dp height
 * keeps the three tiles level even when one title or badge label is shorter.
 */
@Composable
private fun BloodPressureMetricTile(
    title: String,
    value: String,
    unit: String,
    valueColor: Color,
    background: Color,
    icon: @Composable () -> Unit,
    status: BloodPressureReadingStatus,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .height(132.dp)
            .background(background, RoundedCornerShape(14.dp))
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = BpMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The title Text has weight(1f), so the icon slot is pushed to the tile's right edge.
            icon()
        }
        Text(
            text = value,
            color = valueColor,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            text = unit,
            color = BpMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        BloodPressureStatusBadge(status)
    }
}

/**
 * Badge color and label both come from the same status. Both when expressions are exhaustive over
 * the enum, so adding a status will not compile until each gets a branch.
 */
@Composable
private fun BloodPressureStatusBadge(status: BloodPressureReadingStatus) {
    val color = when (status) {
        BloodPressureReadingStatus.NORMAL -> BpGreen
        BloodPressureReadingStatus.ELEVATED -> BpAmber
        BloodPressureReadingStatus.HIGH -> BpSystolic
    }
    val label = when (status) {
        BloodPressureReadingStatus.NORMAL -> stringResource(R.string.wellness_bp_class_normal)
        BloodPressureReadingStatus.ELEVATED -> stringResource(R.string.wellness_bp_class_elevated)
        BloodPressureReadingStatus.HIGH -> stringResource(R.string.wellness_bp_class_high)
    }
    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape. The fill is the
    // status color at 12% alpha, behind a dot and label in the full color.
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(6.dp).background(color, CircleShape))
        Text(
            text = label,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Bordered panel that chooses its body in a fixed order: loading first, then empty, then chart.
 * While isLoading is true the spinner shows even if readings already has items.
 */
@Composable
private fun BloodPressureReadingsPanel(
    readings: List<HomeBloodPressureReadingUi>,
    isLoading: Boolean,
    onOpenDetail: (() -> Unit)?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, BpBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.BarChart,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BpMuted
            )
            Text(
                text = stringResource(R.string.wellness_bp_last_5),
                modifier = Modifier.padding(start = 8.dp),
                color = BpInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The weighted Spacer pushes the All chip to the panel's right edge.
            Spacer(Modifier.weight(1f))
            // Modifier order matters here: clip comes before background and clickable so both the
            // fill and the ripple are pill-shaped, and padding comes last so the padded area is
            // part of the tap target. Tapping does nothing when onOpenDetail is null.
            Text(
                text = stringResource(R.string.wellness_all),
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFF5F7FA))
                    .border(1.dp, BpBorder, RoundedCornerShape(50))
                    .clickable(enabled = onOpenDetail != null, onClick = { onOpenDetail?.invoke() })
                    .padding(horizontal = 13.dp, vertical = 7.dp),
                color = BpInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Both placeholder boxes are 150dp tall.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = BpPrimary,
                    strokeWidth = 3.dp
                )
            }
        } else if (readings.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.wellness_no_readings_yet),
                    color = BpMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else {
            // Only reached when there is at least one reading and nothing is loading.
            BloodPressureBarChart(readings)
        }
    }
}

/**
 * Draws one column per reading, each with paired systolic and diastolic bars above a date, a time
 * and the raw pair.
 */
@Composable
private fun BloodPressureBarChart(readings: List<HomeBloodPressureReadingUi>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(210.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom
    ) {
        // Only the first five readings are drawn, in the order the caller gives them. With fewer
        // readings there are fewer columns, and each still gets weight(1f), so they spread wider.
        readings.take(5).forEach { reading ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 145dp matches the maximum bar height in BloodPressureBar, so a full-scale bar
                // exactly fills this area and Bottom alignment makes bars grow upward from a
                // shared baseline.
                Row(
                    modifier = Modifier.height(145.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    BloodPressureBar(reading.systolic, BpSystolic.copy(alpha = 0.88f))
                    BloodPressureBar(reading.diastolic, BpDiastolic.copy(alpha = 0.88f))
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = formatBpDate(reading.recordedAt),
                    color = BpInk,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(
                    text = formatBpTime(reading.recordedAt),
                    color = BpMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // Shows the integers unformatted, for example "120/80".
                Text(
                    text = "${reading.systolic}/${reading.diastolic}",
                    color = BpMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Sizes a 13dp-wide bar by mapping the value linearly from 60..180 onto 0..145dp.
 */
@Composable
private fun BloodPressureBar(value: Int, color: Color) {
    // Examples: 120 gives (60/120)=0.5, so 72.5dp; 80 gives about 0.167, so about 24dp; 200 gives
    // 1.17, clamped to 1, so 145dp; 50 gives a negative ratio, clamped to 0.
    val ratio = ((value - 60f) / 120f).coerceIn(0f, 1f)
    Box(
        modifier = Modifier
            .width(13.dp)
            .height((145f * ratio).coerceAtLeast(8f).dp)
            .background(color, RoundedCornerShape(4.dp))
    )
}

/**
 * The whole row is one tap target for onUpdate. clip precedes background and clickable so the fill
 * and ripple share the 16dp rounded corners.
 */
@Composable
private fun BloodPressureUpdateRow(onUpdate: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF0F7FD))
            .clickable(onClick = onUpdate)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(BpPrimary, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = Color.White
            )
        }
        // weight(1f) lets the two text lines take the space between the add icon and the trailing
        // arrow; the hint wraps to at most two lines.
        Column(
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = stringResource(R.string.wellness_action_update_bp),
                color = BpInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = stringResource(R.string.wellness_action_update_bp_hint),
                color = BpMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The AutoMirrored arrow flips direction in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BpMuted
        )
    }
}

/**
 * Thresholds are checked from highest down, so the first match wins: 140 and above is HIGH, 120 to
 * 139 is ELEVATED, and anything lower, including zero or negative, is NORMAL. Example: 139 gives
 * ELEVATED.
 */
private fun systolicStatus(value: Int): BloodPressureReadingStatus =
    when {
        value >= 140 -> BloodPressureReadingStatus.HIGH
        value >= 120 -> BloodPressureReadingStatus.ELEVATED
        else -> BloodPressureReadingStatus.NORMAL
    }

/**
 * Same highest-first order: 90 and above is HIGH, 80 to 89 is ELEVATED, and below 80 is NORMAL.
 * Example: 80 gives ELEVATED and 79 gives NORMAL.
 */
private fun diastolicStatus(value: Int): BloodPressureReadingStatus =
    when {
        value >= 90 -> BloodPressureReadingStatus.HIGH
        value >= 80 -> BloodPressureReadingStatus.ELEVATED
        else -> BloodPressureReadingStatus.NORMAL
    }

/**
 * The range is inclusive at both ends, so 50 and 100 are NORMAL while 49 and 101 are ELEVATED.
 * Pulse never gets HIGH, so its badge is never red.
 */
private fun pulseStatus(value: Int): BloodPressureReadingStatus =
    if (value in 50..100) BloodPressureReadingStatus.NORMAL else BloodPressureReadingStatus.ELEVATED

/**
 * Date label under each chart column, built from reading.recordedAt with pattern "d MMM", a dash
 * as the third argument, and Locale.US.
 */
private fun formatBpDate(iso: String): String =
    AppDateTime.formatApiUtc(iso, "d MMM", "—", Locale.US)

/**
 * Time label under the date, from the same recordedAt string with pattern "h:mm a" and the same
 * dash and Locale.US arguments.
 */
private fun formatBpTime(iso: String): String =
    AppDateTime.formatApiUtc(iso, "h:mm a", "—", Locale.US)
