/*
 * Draws a light-themed glucose sensor card in Jetpack Compose: a title block, a 240-degree dial
 * with the current reading in a white circular hub, and a footer of sensor status details.
 * LightDialSensorCard derives the display values from HomeSensorCardState (reading text, range
 * colouring, widened scale bounds, trend arrow angle) and hands them to LightGlucoseGaugeCanvas
 * and LightDialSensorFooter. dialGaugeLayout sizes the hub with the same width and height scales
 * the canvas uses for its ring, so the two must change together for the hub to stay inside the
 * ring. Canvas positions come from pointOnArc, and blurred shadows and label text are drawn
 * through the platform canvas with android.graphics.Paint.
 */
package com.zenladex.ddot

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Internal colours are visible across the module; the private ones below can be used only in this
 * file.
 */
internal val LightDialInk = Color(0xFF1A1C24)
internal val LightDialMuted = Color(0xFF737986)
internal val LightDialTileBg = Color(0xFFF0F4F8)
private val LightDialDivider = Color.Black.copy(alpha = 0.08f)
/**
 * The track colour is the ink colour at 8% alpha, drawn under the progress arc as the unfilled
 * part of the dial.
 */
private val LightDialTrack = Color(0xFF1A1C24).copy(alpha = 0.08f)

/**
 * The InRange pair colours the progress arc, marker and arrow when the reading is in range or
 * absent; Rising takes over when the reading is out of range or the sensor is expired, and it also
 * marks a disconnected status dot in the footer.
 */
private val LightDialInRange = Color(0xFF38B86E)
private val LightDialInRangeSoft = Color(0xFF66D185)
private val LightDialRising = Color(0xFFE34333)

internal val LightDialSurfaceBottom = Color(0xFFF7FAFC)

/**
 * The stroke is 16dp; the white backdrop ring behind it is 16 + 24 = 40dp wide, which
 * dialGaugeLayout subtracts from the ring diameter to find the room left for the hub.
 */
private val GaugeLineWidth = 16.dp
private val GaugeBackdropExtra = 24.dp
/**
 * Extra room kept on each side of the hub, in addition to the one-pixel gap.
 */
private val GaugeHubShadowBleed = 2.dp

/**
 * Angles follow the canvas convention of degrees clockwise from the positive x-axis with y
 * pointing down, so 150 is lower left and the arc ends at 150 + 240 = 390, i.e. 30 degrees, lower
 * right, leaving a 120-degree opening at the bottom.
 */
private const val GaugeStartAngle = 150.0
private const val GaugeSweepDegrees = 240.0
/**
 * The arc centre sits at 55% of the canvas height, below the middle.
 */
private const val GaugeCenterVerticalFraction = 0.55f
/**
 * The diameter is the smaller of width times the width scale and height times the height scale; a
 * height scale above 1 lets the ring be taller than its box.
 */
private const val GaugeWidthScaleRegular = 0.92f
private const val GaugeHeightScaleRegular = 1.22f
private const val GaugeWidthScaleCompact = 0.86f
private const val GaugeHeightScaleCompact = 1.12f
private val GaugeArcShadowBlur = 22.dp
private val GaugeArcShadowBlurSoft = 14.dp
private val GaugeFooterGap = 48.dp

/**
 * Hub and ring sizes in dp, computed outside drawing so the hub Column can be sized in layout
 * before the canvas runs.
 */
private data class DialGaugeLayout(
    val gaugeSize: Dp,
    val hubSize: Dp,
)

/**
 * Mirrors the canvas diameter formula in dp and fits the hub inside the backdrop ring. Example:
 * sectionWidth 380dp, cap 160dp, compact: min(380 × 0.86 = 326.8, 160 × 1.12 = 179.2) = 179.2dp;
 * ring inner diameter 179.2 − 40 = 139.2; minus twice hubGapPx and 4dp of shadow bleed leaves
 * about 134dp; the 144dp ceiling for widths of 360dp and up does not bind, so the hub is about
 * 134dp.
 */
private fun dialGaugeLayout(
    sectionWidth: Dp,
    gaugeHeightCap: Dp,
    compact: Boolean,
    hubGapPx: Dp,
): DialGaugeLayout {
    val gaugeSize = minOf(
        sectionWidth * if (compact) GaugeWidthScaleCompact else GaugeWidthScaleRegular,
        gaugeHeightCap * if (compact) GaugeHeightScaleCompact else GaugeHeightScaleRegular,
    )
    /**
     * The backdrop stroke is centred on the circle, so half of its 40dp width lies inside on each
     * side; subtracting the full width gives the diameter of its inner edge.
     */
    val ringInnerDiameter = gaugeSize - (GaugeLineWidth + GaugeBackdropExtra)
    val innerHubBudget = ringInnerDiameter - hubGapPx * 2 - GaugeHubShadowBleed * 2
    /**
     * The ceiling depends on width; coerceAtLeast is applied after minOf, so 108dp holds even when
     * the budget is smaller.
     */
    val hubSize = minOf(
        if (sectionWidth < 360.dp) 132.dp else 144.dp,
        innerHubBudget,
    ).coerceAtLeast(108.dp)
    return DialGaugeLayout(gaugeSize = gaugeSize, hubSize = hubSize)
}

/**
 * Builds the whole card from the sensor state and the connect flag; showConnectHub replaces the
 * reading, the subtitle, the footer values and the click action. isExpired defaults to a
 * case-insensitive search for "expired" in the status label, but a caller may pass its own value.
 */
@Composable
fun LightDialSensorCard(
    sensorCardState: HomeSensorCardState,
    showConnectHub: Boolean,
    onConnectSensor: () -> Unit,
    onCardTap: () -> Unit,
    modifier: Modifier = Modifier,
    isExpired: Boolean = sensorCardState.statusLabel.contains("expired", ignoreCase = true),
) {
    val lowThreshold = sensorCardState.lowThreshold
    val highThreshold = sensorCardState.highThreshold
    // Warm-up is recognised only by a status label equal to "Warming up" ignoring case; during
    // warm-up the reading is hidden and shown as "--".
    val isWarmup = sensorCardState.statusLabel.equals(
        "Warming up",
        ignoreCase = true,
    )
    // glucose is the value fed to the dial; zero means no reading, which leaves the arc empty and
    // the marker hidden.
    val showGlucoseReading = !showConnectHub && !isWarmup
    val glucose = if (showGlucoseReading && sensorCardState.glucoseValue > 0) {
        sensorCardState.glucoseValue
    } else {
        0
    }
    // The connect text comes from a multi-line resource flattened to one line with spaces; the hub
    // Text still allows two lines at 16sp.
    val readingText = when {
        showConnectHub -> stringResource(R.string.home_sensor_connect_multiline).replace("\n", " ")
        isWarmup || sensorCardState.glucoseValue <= 0 -> "--"
        else -> sensorCardState.glucoseValue.toString()
    }

    val hasReading = showGlucoseReading && sensorCardState.glucoseValue > 0
    // In range means strictly between the thresholds. With low 70 and high 180, (71 until 180)
    // holds 71..179, so readings of exactly 70 or 180 count as out of range.
    val outOfRange = hasReading &&
        sensorCardState.glucoseValue !in (lowThreshold + 1) until highThreshold
    // No reading counts as in range, so the dial keeps the InRange colours while waiting; expiry
    // forces the Rising colours whatever the reading.
    val inRangeEffective = !isExpired && (!hasReading || !outOfRange)
    val trendColor = if (inRangeEffective) {
        LightDialInRange
    } else {
        LightDialRising
    }
    // Lighter companion colour placed in the middle of the sweep gradient.
    val trendEndColor = if (inRangeEffective) {
        LightDialInRangeSoft
    } else {
        Color(0xFFFF7566)
    }

    // Widen the dial scale so readings outside the thresholds still fit on the arc.
    val scaleMin = when {
        // Only a positive reading below the low threshold drops the lower bound to 0; with no
        // reading (0) the bound stays at lowThreshold. Example: low 70 and reading 55 give a lower
        // bound of 0.
        glucose in 1 until lowThreshold -> 0
        else -> lowThreshold
    }
    // The upper bound steps up in fixed tiers once the reading exceeds highThreshold. With high
    // 180: 220 gives 250, 320 gives 400, 450 gives 600. A reading above 600 still gets 600 and is
    // pinned at the arc end by the canvas clamp.
    val scaleMax = when {
        glucose <= highThreshold -> highThreshold
        glucose > 400 -> 600
        glucose > 250 -> 400
        else -> 250
    }

    // isLiveSensorStatus judges the label; expiry overrides it, and the footer dot also needs
    // showConnectHub to be false.
    val sensorConnected = isLiveSensorStatus(sensorCardState.statusLabel) && !isExpired
    // The glyph is a right arrow and rotate turns it clockwise in degrees: −45 points it up-right
    // for Rising, 45 down-right for Falling. The when has no else, so a new SensorTrendDirection
    // value needs a branch here.
    val arrowRotation = when (sensorCardState.trendDirection) {
        SensorTrendDirection.Rising -> -45f
        SensorTrendDirection.Flat -> 0f
        SensorTrendDirection.Falling -> 45f
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // maxWidth is the card's available width; the breakpoints at 340, 360 and 400dp below pick
        // heights, fonts and insets.
        val isCompact = maxWidth < 400.dp
        // One physical pixel expressed in dp, so the gap stays one pixel at any density.
        val hubGapPx = with(LocalDensity.current) { 1.toDp() }
        // Bottom padding for the content column, reserving room for the footer, which is overlaid
        // at the bottom of the card rather than laid out after the gauge; narrower cards reserve
        // more because their footer uses two rows.
        val footerInset = if (isCompact) {
            if (maxWidth < 340.dp) 88.dp else 84.dp
        } else {
            72.dp
        }
        // Fixed card height chosen from the width breakpoints; the overlaid footer depends on it
        // leaving room for the title, gauge and footerInset.
        val cardHeight = if (isCompact) {
            if (maxWidth < 340.dp) 452.dp else 444.dp
        } else {
            if (maxWidth < 360.dp) 440.dp else 456.dp
        }
        // Height of the gauge box; through the height scale it also caps the dial diameter in both
        // the canvas and dialGaugeLayout.
        val gaugeHeightCap = if (isCompact) {
            if (maxWidth < 340.dp) 154.dp else 160.dp
        } else {
            if (maxWidth < 360.dp) 168.dp else 176.dp
        }
        val titleTopGap = if (isCompact) 20.dp else 36.dp
        val gaugeNumberFont = if (maxWidth < 360.dp) 42.sp else 48.sp
        val glucoseLabelFont = if (maxWidth < 360.dp) 22.sp else 24.sp
        // compact = true matches the isCompact = true given to the canvas below, and both see the
        // full card width and gaugeHeightCap, so they compute the same ring diameter.
        val gaugeLayout = dialGaugeLayout(
            sectionWidth = maxWidth,
            gaugeHeightCap = gaugeHeightCap,
            compact = true,
            hubGapPx = hubGapPx,
        )

        // Card surface: fixed height, a diagonal white gradient, and one click target whose action
        // is onConnectSensor while the connect hub is shown and onCardTap otherwise.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color.White,
                            LightDialSurfaceBottom,
                            Color.White,
                        ),
                    ),
                )
                .clickable(onClick = if (showConnectHub) onConnectSensor else onCardTap),
        ) {
            // Soft highlight layered over the base gradient at the card's size; its centre sits at
            // half the width and 15% of the height, and its radius of 900 is in pixels, not dp.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xFFF4F7FB),
                                Color.Transparent,
                            ),
                            center = with(LocalDensity.current) {
                                Offset(this@BoxWithConstraints.maxWidth.toPx() * 0.5f, cardHeight.toPx() * 0.15f)
                            },
                            radius = 900f,
                        ),
                    ),
            )
            // Title, gauge and a trailing weighted Spacer fill the height above footerInset; the
            // footer is a later sibling in the same Box, so it paints on top of this column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(bottom = footerInset),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 30.dp)
                        .padding(top = 28.dp),
                ) {
                    // The title is one line; with softWrap off and an ellipsis, long text is cut
                    // rather than wrapped.
                    Text(
                        text = stringResource(R.string.home_sensor_current_glucose),
                        color = LightDialInk,
                        fontSize = glucoseLabelFont,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    // The subtitle follows the same precedence as the reading: connect first, then
                    // warm-up, then live.
                    Text(
                        text = when {
                            showConnectHub -> stringResource(R.string.home_sensor_connect_subtitle)
                            isWarmup -> stringResource(R.string.home_sensor_warmup_subtitle)
                            else -> stringResource(R.string.home_sensor_live_subtitle)
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        color = LightDialMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }

                Spacer(Modifier.height(titleTopGap))

                // The ring can reach past this box because its height scale exceeds 1 and its
                // centre is below the middle; clip = false on the layer keeps those parts from
                // being cut off.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(gaugeHeightCap)
                        .graphicsLayer { clip = false },
                ) {
                    // The same bounds go in as floats for the fill fraction and as ints for the
                    // end labels, so the labels name the scale the fill is measured on.
                    LightGlucoseGaugeCanvas(
                        glucose = glucose,
                        gaugeMin = scaleMin.toFloat(),
                        gaugeMax = scaleMax.toFloat(),
                        scaleMinLabel = scaleMin,
                        scaleMaxLabel = scaleMax,
                        trendColor = trendColor,
                        trendEndColor = trendEndColor,
                        isCompact = true,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // White circular hub centred in the gauge box and sized by dialGaugeLayout to
                    // sit inside the backdrop ring; it is composed after the canvas, so it covers
                    // the middle of the dial.
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(gaugeLayout.hubSize)
                            .clip(CircleShape)
                            .background(Color.White),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Connect text uses 16sp so the longer message fits in two lines; readings
                        // and "--" use the width-based large font.
                        Text(
                            text = readingText,
                            color = LightDialInk,
                            fontSize = if (showConnectHub) 16.sp else gaugeNumberFont,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                        // The arrow is tied to showGlucoseReading rather than hasReading, so it
                        // also appears next to "--" when the value is zero or negative outside
                        // warm-up.
                        if (showGlucoseReading) {
                            Text(
                                text = "\u2192",
                                modifier = Modifier.rotate(arrowRotation),
                                color = trendColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Takes the remaining height so the column fills down to footerInset.
                Spacer(Modifier.weight(1f))
            }

            // In connect mode the footer values are replaced by placeholder strings and both flags
            // are forced false; otherwise the status and detail label go through the localisation
            // helpers and the detail value falls back to expiresIn when statusDetailValue is
            // blank.
            LightDialSensorFooter(
                deviceId = if (showConnectHub) stringResource(R.string.home_sensor_no_sensor) else sensorCardState.deviceLabel,
                status = if (showConnectHub) stringResource(R.string.home_sensor_not_connected) else localizeHomeSensorStatus(sensorCardState.statusLabel),
                isConnected = !showConnectHub && sensorConnected,
                detailLabel = if (showConnectHub) stringResource(R.string.home_sensor_expires_in) else localizeHomeSensorDetailLabel(sensorCardState.statusDetailLabel),
                detailValue = if (showConnectHub) "--" else sensorCardState.statusDetailValue.ifBlank { sensorCardState.expiresIn },
                isExpired = !showConnectHub && isExpired,
                lastUpdate = if (showConnectHub) "--" else sensorCardState.lastUpdate,
                lastUpdateLabel = stringResource(R.string.home_sensor_updated),
                sectionWidth = this@BoxWithConstraints.maxWidth,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Draws the dial in layers, back to front: two offset blurred shadows, a white backdrop ring, the
 * track, the progress arc, the reading marker and the two scale labels. Each later layer paints
 * over the earlier ones, so reordering the calls changes what is visible.
 */
@Composable
internal fun LightGlucoseGaugeCanvas(
    glucose: Int,
    gaugeMin: Float,
    gaugeMax: Float,
    scaleMinLabel: Int,
    scaleMaxLabel: Int,
    trendColor: Color,
    trendEndColor: Color,
    isCompact: Boolean,
    centerVerticalFraction: Float = GaugeCenterVerticalFraction,
    modifier: Modifier = Modifier,
) {
    // Fraction of the scale covered by the reading, clamped to 0..1. Example: bounds 70..180 and
    // glucose 125 give 55 / 110 = 0.5, a 120-degree fill; 200 on the same bounds clamps to 1. A
    // zero-width scale or no reading gives 0 without dividing.
    val clampedGlucose = if (gaugeMax > gaugeMin && glucose > 0) {
        ((glucose - gaugeMin) / (gaugeMax - gaugeMin)).coerceIn(0f, 1f)
    } else {
        0f
    }

    Canvas(
        modifier = modifier,
    ) {
        // Same formula as dialGaugeLayout, but measured in pixels from the canvas size.
        val gaugeSizeDp = minOf(
            size.width * if (isCompact) GaugeWidthScaleCompact else GaugeWidthScaleRegular,
            size.height * if (isCompact) GaugeHeightScaleCompact else GaugeHeightScaleRegular,
        )
        val strokePx = GaugeLineWidth.toPx()
        val backdropStrokePx = strokePx + GaugeBackdropExtra.toPx()
        val center = Offset(size.width / 2f, size.height * centerVerticalFraction)
        val radius = gaugeSizeDp / 2f
        // Scale labels sit outside the stroke's outer edge by 14dp in compact mode or 18dp
        // otherwise.
        val labelRadius = radius + strokePx / 2f + if (isCompact) 14.dp.toPx() else 18.dp.toPx()
        // Bounding square of the circle; the shadows shift it, and the other arcs share it so they
        // stay concentric.
        val topLeft = Offset(center.x - radius, center.y - radius)
        val arcSize = Size(gaugeSizeDp, gaugeSizeDp)

        // Each shadow is the backdrop arc shifted down and right with low alpha and a blur, drawn
        // first so the white backdrop covers its middle.
        drawGaugeArcStroke(
            topLeft = topLeft + Offset(8.dp.toPx(), 10.dp.toPx()),
            arcSize = arcSize,
            strokeWidth = backdropStrokePx,
            color = Color.Black.copy(alpha = 0.07f),
            startAngle = GaugeStartAngle.toFloat(),
            sweepAngle = GaugeSweepDegrees.toFloat(),
            blurRadius = GaugeArcShadowBlur.toPx(),
        )
        drawGaugeArcStroke(
            topLeft = topLeft + Offset(4.dp.toPx(), 5.dp.toPx()),
            arcSize = arcSize,
            strokeWidth = backdropStrokePx,
            color = Color.Black.copy(alpha = 0.04f),
            startAngle = GaugeStartAngle.toFloat(),
            sweepAngle = GaugeSweepDegrees.toFloat(),
            blurRadius = GaugeArcShadowBlurSoft.toPx(),
        )
        // The white backdrop is the wider stroke; the 12dp it extends on each side of the track
        // forms the dial's white rim.
        drawArc(
            color = Color.White,
            startAngle = GaugeStartAngle.toFloat(),
            sweepAngle = GaugeSweepDegrees.toFloat(),
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(
                width = backdropStrokePx,
                cap = StrokeCap.Round,
            ),
        )
        drawArc(
            color = LightDialTrack,
            startAngle = GaugeStartAngle.toFloat(),
            sweepAngle = GaugeSweepDegrees.toFloat(),
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = Stroke(
                width = strokePx,
                cap = StrokeCap.Round,
            ),
        )

        // The fill is drawn only for a positive fraction; a reading at or below the lower bound
        // still gets a marker at the arc start from the block below.
        if (clampedGlucose > 0f) {
            // A sweep gradient spreads its colours over a full turn starting at the positive
            // x-axis, not at the arc start, so the colour at a point depends on its absolute angle
            // rather than on how far the fill reaches.
            drawArc(
                brush = Brush.sweepGradient(
                    colors = listOf(
                        trendColor.copy(alpha = 0.98f),
                        trendEndColor,
                        trendColor,
                    ),
                    center = center,
                ),
                startAngle = GaugeStartAngle.toFloat(),
                sweepAngle = GaugeSweepDegrees.toFloat() * clampedGlucose,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(
                    width = strokePx,
                    cap = StrokeCap.Round,
                ),
            )
        }

        // The marker appears for any positive reading, on the stroke's centre line at the fill's
        // end angle. With fraction 0.5 it sits at 150 + 120 = 270 degrees, straight above the
        // centre.
        if (glucose > 0) {
            val progressAngleDeg = GaugeStartAngle + GaugeSweepDegrees * clampedGlucose
            val markerCenter = pointOnArc(center, radius, progressAngleDeg)
            val markerRadius = if (isCompact) 5.5.dp.toPx() else 8.dp.toPx()
            drawCircle(
                color = Color.White,
                radius = markerRadius,
                center = markerCenter,
            )
            drawCircle(
                color = trendColor.copy(alpha = 0.95f),
                radius = markerRadius,
                center = markerCenter,
                style = Stroke(width = if (isCompact) 2.dp.toPx() else 3.dp.toPx()),
            )
        }

        // The lower bound label sits at the arc start, nudged 10dp right and 40dp down from the
        // polar point; the upper label mirrors it with −10dp.
        drawGaugeLabel(
            label = scaleMinLabel.toString(),
            center = center,
            radius = labelRadius,
            angleDeg = GaugeStartAngle,
            offsetX = 10f.dp.toPx(),
            offsetY = 40f.dp.toPx(),
        )
        drawGaugeLabel(
            label = scaleMaxLabel.toString(),
            center = center,
            radius = labelRadius,
            angleDeg = GaugeStartAngle + GaugeSweepDegrees,
            offsetX = (-10f).dp.toPx(),
            offsetY = 40f.dp.toPx(),
        )
    }
}

/**
 * Draws an arc stroke through the platform Canvas with an android.graphics.Paint so a
 * BlurMaskFilter can be applied; without blurRadius it is a plain round-capped stroke. A new Paint
 * is built on every call, i.e. on every redraw.
 */
private fun DrawScope.drawGaugeArcStroke(
    topLeft: Offset,
    arcSize: Size,
    strokeWidth: Float,
    color: Color,
    startAngle: Float,
    sweepAngle: Float,
    blurRadius: Float? = null,
) {
    // RectF takes left, top, right and bottom, so the size is added to the corner.
    val rect = RectF(
        topLeft.x,
        topLeft.y,
        topLeft.x + arcSize.width,
        topLeft.y + arcSize.height,
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        strokeCap = Paint.Cap.ROUND
        if (blurRadius != null) {
            maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        }
    }
    // useCenter false draws only the curve, not a wedge to the centre.
    drawContext.canvas.nativeCanvas.drawArc(rect, startAngle, sweepAngle, false, paint)
}

/**
 * Draws centred bold text at a polar position plus an offset, using the platform Paint so it can
 * carry a shadow layer.
 */
private fun DrawScope.drawGaugeLabel(
    label: String,
    center: Offset,
    radius: Float,
    angleDeg: Double,
    offsetX: Float,
    offsetY: Float,
) {
    val point = pointOnArc(
        center = center,
        radius = radius,
        angleDeg = angleDeg,
        offsetX = offsetX,
        offsetY = offsetY,
    )
    // Text size is 16dp converted to pixels, so labels scale with density but not with the user's
    // font scale.
    val paint = Paint().apply {
        color = 0xFF1A1D24.toInt()
        textSize = 16.dp.toPx()
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
        // A zero-offset shadow with a 3px radius forms a light halo around the glyphs.
        setShadowLayer(3f, 0f, 0f, android.graphics.Color.argb(230, 255, 255, 255))
    }
    // drawText takes a baseline y; adding a third of the text size moves the glyphs down so they
    // sit roughly centred on the point.
    drawContext.canvas.nativeCanvas.drawText(
        label,
        point.x,
        point.y + paint.textSize / 3f,
        paint,
    )
}

/**
 * Point at angleDeg on a circle, with y growing downward so angles run clockwise from the positive
 * x-axis. Example: centre (100, 100), radius 50, 150 degrees gives cos −0.866 and sin 0.5, so
 * (56.7, 125) before the offsets.
 */
private fun pointOnArc(
    center: Offset,
    radius: Float,
    angleDeg: Double,
    offsetX: Float = 0f,
    offsetY: Float = 0f,
): Offset {
    val rad = Math.toRadians(angleDeg)
    return Offset(
        x = center.x + radius * cos(rad).toFloat() + offsetX,
        y = center.y + radius * sin(rad).toFloat() + offsetY,
    )
}

/**
 * Footer sizes and layout choice for one width class.
 */
private data class DialFooterMetrics(
    val horizontalPadding: Dp,
    val deviceFontSize: TextUnit,
    val valueFontSize: TextUnit,
    val labelFontSize: TextUnit,
    val dividerHorizontalPadding: Dp,
    val dividerHeight: Dp,
    val useStackedLayout: Boolean,
)

/**
 * At 400dp and up useStackedLayout is false: device name on its own line, then status, detail and
 * last update as three columns. Below 400dp it is true: name, dot and status in one row, detail
 * and last update in a second row. Under 340dp the padding, value font and divider padding shrink
 * further.
 */
private fun dialFooterMetrics(sectionWidth: Dp): DialFooterMetrics {
    return if (sectionWidth >= 400.dp) {
        DialFooterMetrics(
            horizontalPadding = 24.dp,
            deviceFontSize = 12.sp,
            valueFontSize = 10.sp,
            labelFontSize = 12.sp,
            dividerHorizontalPadding = 6.dp,
            dividerHeight = 38.dp,
            useStackedLayout = false,
        )
    } else {
        val tinySection = sectionWidth < 340.dp
        DialFooterMetrics(
            horizontalPadding = if (tinySection) 14.dp else 18.dp,
            deviceFontSize = 11.sp,
            valueFontSize = if (tinySection) 9.sp else 10.sp,
            labelFontSize = 11.sp,
            dividerHorizontalPadding = if (tinySection) 4.dp else 6.dp,
            dividerHeight = 28.dp,
            useStackedLayout = true,
        )
    }
}

/**
 * Footer overlaid at the card bottom: a 1dp divider line, then one of two layouts chosen by
 * dialFooterMetrics. The status dot uses the InRange colour when connected and the Rising colour
 * otherwise, and the detail value turns Rising when expired.
 */
@Composable
private fun LightDialSensorFooter(
    deviceId: String,
    status: String,
    isConnected: Boolean,
    detailLabel: String,
    detailValue: String,
    isExpired: Boolean,
    lastUpdate: String,
    lastUpdateLabel: String,
    sectionWidth: Dp,
    modifier: Modifier = Modifier,
) {
    val footerMetrics = dialFooterMetrics(sectionWidth)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.98f),
                        Color.White,
                    ),
                ),
            ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(LightDialDivider),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = footerMetrics.horizontalPadding)
                .padding(top = 12.dp, bottom = 18.dp),
        ) {
            if (footerMetrics.useStackedLayout) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the name take only what it needs, up to the
                    // width left after the dot and status are measured, so a long name ellipsises
                    // instead of pushing the status out.
                    Text(
                        text = deviceId,
                        modifier = Modifier.weight(1f, fill = false),
                        color = LightDialInk,
                        fontSize = footerMetrics.deviceFontSize,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(if (isConnected) LightDialInRange else LightDialRising),
                    )
                    Text(
                        text = status,
                        modifier = Modifier.padding(start = 6.dp),
                        color = LightDialMuted,
                        fontSize = footerMetrics.valueFontSize,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both columns share the row at weight 1, with the divider's fixed width
                    // between them.
                    LightDialFooterMetricColumn(
                        label = detailLabel,
                        value = detailValue,
                        labelFontSize = footerMetrics.labelFontSize,
                        valueFontSize = footerMetrics.valueFontSize,
                        valueColor = if (isExpired) LightDialRising else LightDialInk,
                        modifier = Modifier.weight(1f),
                    )
                    LightDialFooterDivider(
                        horizontalPadding = footerMetrics.dividerHorizontalPadding,
                        height = footerMetrics.dividerHeight,
                    )
                    LightDialFooterMetricColumn(
                        label = lastUpdateLabel,
                        value = lastUpdate,
                        labelFontSize = footerMetrics.labelFontSize,
                        valueFontSize = footerMetrics.valueFontSize,
                        valueColor = LightDialInk,
                        modifier = Modifier.weight(1f),
                        labelColor = LightDialInk.copy(alpha = 0.72f),
                    )
                }
            } else {
                Text(
                    text = deviceId,
                    modifier = Modifier.fillMaxWidth(),
                    color = LightDialInk,
                    fontSize = footerMetrics.deviceFontSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The status column has no label; the dot is passed as leading content so it
                    // sits left of the value text.
                    LightDialFooterMetricColumn(
                        label = null,
                        value = status,
                        labelFontSize = footerMetrics.labelFontSize,
                        valueFontSize = footerMetrics.valueFontSize,
                        valueColor = LightDialMuted,
                        modifier = Modifier.weight(1f),
                        leadingContent = {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(if (isConnected) LightDialInRange else LightDialRising),
                            )
                        },
                    )
                    LightDialFooterDivider(
                        horizontalPadding = footerMetrics.dividerHorizontalPadding,
                        height = footerMetrics.dividerHeight,
                    )
                    LightDialFooterMetricColumn(
                        label = detailLabel,
                        value = detailValue,
                        labelFontSize = footerMetrics.labelFontSize,
                        valueFontSize = footerMetrics.valueFontSize,
                        valueColor = if (isExpired) LightDialRising else LightDialInk,
                        modifier = Modifier.weight(1f),
                    )
                    LightDialFooterDivider(
                        horizontalPadding = footerMetrics.dividerHorizontalPadding,
                        height = footerMetrics.dividerHeight,
                    )
                    LightDialFooterMetricColumn(
                        label = lastUpdateLabel,
                        value = lastUpdate,
                        labelFontSize = footerMetrics.labelFontSize,
                        valueFontSize = footerMetrics.valueFontSize,
                        valueColor = LightDialInk,
                        modifier = Modifier.weight(1f),
                        labelColor = LightDialInk.copy(alpha = 0.72f),
                    )
                }
            }
        }
    }
}

/**
 * Optional label above a value row. A null or blank label is left out along with its 3dp gap, so
 * the value moves to the top of the column.
 */
@Composable
private fun LightDialFooterMetricColumn(
    label: String?,
    value: String,
    labelFontSize: TextUnit,
    valueFontSize: TextUnit,
    valueColor: Color,
    modifier: Modifier = Modifier,
    labelColor: Color = LightDialMuted,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!label.isNullOrBlank()) {
            Text(
                text = label,
                color = labelColor,
                fontSize = labelFontSize,
                fontWeight = FontWeight.SemiBold,
                lineHeight = labelFontSize.times(1.2f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The row is at least 16dp tall whatever its content.
        Row(
            modifier = Modifier
                .padding(top = if (!label.isNullOrBlank()) 3.dp else 0.dp)
                .heightIn(min = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading content is followed by a fixed 6dp gap before the value.
            if (leadingContent != null) {
                leadingContent()
                Spacer(Modifier.width(6.dp))
            }
            // With softWrap off, the value breaks only at explicit newlines, up to two lines, and
            // is cut with an ellipsis past the width.
            Text(
                text = value,
                color = valueColor,
                fontSize = valueFontSize,
                fontWeight = FontWeight.SemiBold,
                lineHeight = valueFontSize.times(1.25f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Vertical 1dp rule with side padding; its height is set per width class by dialFooterMetrics.
 */
@Composable
private fun LightDialFooterDivider(
    horizontalPadding: Dp,
    height: Dp,
) {
    Box(
        modifier = Modifier
            .padding(horizontal = horizontalPadding)
            .width(1.dp)
            .height(height)
            .background(LightDialDivider),
    )
}
