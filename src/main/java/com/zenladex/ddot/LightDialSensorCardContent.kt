/*
 * Draws a light-themed glucose dial: a full-size gauge canvas with a circular hub laid over it,
 * where the hub shows either a connect prompt or the current reading, its mg/dL unit and an
 * optional trend arrow. All inputs are fixed when the class is built, and the composable invoke
 * only reads the available width and height from a BoxWithConstraintsScope to place the hub. The
 * gauge and the hub use one shared vertical fraction so they line up. The dial uses
 * dialScaleMin/Max as its range, while effectiveScaleMin/Max are passed to the gauge only as end
 * labels.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LightDialSensorCardContent(
    private val hubSize: Dp,
    private val displayGlucose: Int,
    private val effectiveScaleMin: Int,
    private val effectiveScaleMax: Int,
    private val dialScaleMin: Int,
    private val dialScaleMax: Int,
    private val arcTrendColor: Color,
    private val arcEndColor: Color,
    private val compact: Boolean,
    private val showConnectHub: Boolean,
    private val readingText: String,
    private val readingSize: TextUnit,
    private val showLiveReading: Boolean,
    private val sensorCardState: HomeSensorCardState,
    private val trendRotation: Float,
    private val readingTrendColor: Color,
) {
    @Composable
    operator fun invoke(bwScope: BoxWithConstraintsScope) {
        val maxW = bwScope.maxWidth
        val maxH = bwScope.maxHeight
        // Hub center height as a share of the card height, also passed to the gauge as
        // centerVerticalFraction so both use the same center.
        val dialZoneHeightFraction = 0.55f
        // Centers the hub horizontally: with maxW 300.dp and hubSize 160.dp this gives 70.dp.
        val leftPadding = (maxW - hubSize) / 2

        // Places the hub's center at 55% of the height: maxH 400.dp gives 220.dp minus half of
        // 160.dp, a top offset of 140.dp.
        val hubTopPadding = (maxH * dialZoneHeightFraction - hubSize / 2)

        // Range values are converted to Float for the gauge, while the label values stay as Int.
        LightGlucoseGaugeCanvas(
            glucose = displayGlucose,
            gaugeMin = dialScaleMin.toFloat(),
            gaugeMax = dialScaleMax.toFloat(),
            scaleMinLabel = effectiveScaleMin,
            scaleMaxLabel = effectiveScaleMax,
            trendColor = arcTrendColor,
            trendEndColor = arcEndColor,
            isCompact = compact,
            centerVerticalFraction = dialZoneHeightFraction,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(LightDialSensorCardNoClip),
        )

        // Modifier order matters here: offset moves the sized box without resizing it, and the
        // shadow comes before clip so only the gradient background is cut to a circle.
        Box(
            modifier = Modifier
                .size(hubSize)
                .offset(x = leftPadding, y = hubTopPadding)
                .shadow(
                    2.dp,
                    CircleShape,
                    false,
                    spotColor = Color.Black.copy(alpha = 0.025f),
                    ambientColor = Color.Black.copy(alpha = 0.025f),
                )
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color.White,
                            LightDialSurfaceBottom,
                            Color(0xFFEBEFF4),
                        ),
                        center = with(LocalDensity.current) {
                            // Gradient center sits at 15% of the hub size on each axis, measured
                            // from the top-left corner in pixels; a 160.dp hub at density 2 gives
                            // 48px. The 360f radius is also in pixels, so its reach relative to
                            // the hub changes with density.
                            Offset(hubSize.toPx() * 0.15f, hubSize.toPx() * 0.15f)
                        },
                        radius = 360f,
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The connect prompt replaces the whole reading column rather than sitting alongside
            // it.
            if (showConnectHub) {
                Text(
                    text = stringResource(R.string.home_sensor_connect_multiline),
                    color = LightDialMuted,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // maxLines = 1 keeps a long reading on one line, so the column height does not
                    // grow.
                    Text(
                        text = readingText,
                        color = LightDialInk,
                        fontSize = readingSize,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Text(
                        text = stringResource(R.string.home_sensor_unit_mgdl),
                        color = LightDialMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The trend chip needs both the live flag and a positive glucose value, so a
                    // reading of zero or below hides the arrow even while live.
                    if (showLiveReading && sensorCardState.glucoseValue > 0) {
                        Row(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .background(LightDialTileBg, CircleShape)
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The arrow points right at zero rotation and turns by trendRotation
                            // degrees. The auto-mirrored version flips in right-to-left layouts,
                            // and the null description gives it no spoken label.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(15.dp)
                                    .graphicsLayer { rotationZ = trendRotation },
                                tint = readingTrendColor,
                            )
                        }
                    }
                }
            }
        }
    }
}
