/*
 * Draws a BMI summary card from a HomeBmiCardState. The card has a title row with an optional
 * detail button, a fixed-height row with weight and height tiles beside a panel for the BMI value,
 * and a full-width update button. Data flows one way: state fields go down into the private
 * BmiStatTile and BmiValuePanel composables, and taps go back out only through the onUpdate and
 * onOpenDetail callbacks. The card holds no state of its own, and the file-private colour
 * constants at the bottom are shared by all three composables.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier comes first in the chain, so any outer padding it adds sits outside the
 * white background. The 18dp padding is applied after the background, so it lies inside the white
 * area.
 */
@Composable
fun BmiDashboardCard(
    state: HomeBmiCardState,
    onUpdate: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.wellness_bmi_title),
                color = BmiInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // The weighted spacer pushes the detail button to the trailing edge of the title row.
            Spacer(modifier = Modifier.weight(1f))
            // The detail button appears only when a callback is given, so the default null leaves
            // no control that does nothing when tapped.
            if (onOpenDetail != null) {
                // Clipping before clickable keeps the ripple circular and limits the touch area to
                // the 36dp circle.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onOpenDetail),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowOutward,
                        contentDescription = stringResource(R.string.wellness_cd_bmi_details),
                        modifier = Modifier.size(20.dp),
                        tint = BmiInk
                    )
                }
            }
        }

        // Both children fill this fixed 194dp height, so the tiles and the panel line up top and
        // bottom. Their equal weights split the width left after the 12dp gap in half.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(194.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The two tiles share the column's height equally. With 194dp and one 10dp gap, each
            // tile is 92dp tall.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A weight that is empty or only whitespace becomes an em dash before it reaches
                // localizeBmiMeasurement. For example, "  " turns into "—".
                BmiStatTile(
                    label = stringResource(R.string.wellness_bmi_weight),
                    value = localizeBmiMeasurement(state.weight.ifBlank { "—" }),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
                BmiStatTile(
                    label = stringResource(R.string.wellness_bmi_height),
                    value = localizeBmiMeasurement(state.height.ifBlank { "—" }),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            }
            BmiValuePanel(
                bmiValue = state.bmiValue,
                category = state.status,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }

        // The modifier order matters here. The clip shapes both the background and the ripple to
        // the 14dp corners, and the padding comes after clickable, so the whole padded area
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(BmiPrimary)
                .clickable(onClick = onUpdate)
                .padding(horizontal = 16.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This icon has no content description because the label text beside it already states
            // the action.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
            // The label stays on one line and is cut with an ellipsis, so a long translation
            // cannot make the button grow taller.
            Text(
                text = stringResource(R.string.wellness_action_update_bmi),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.weight(1f))
            // The auto-mirrored arrow flips direction in right-to-left layouts. Its 0.85 alpha
            // makes it slightly fainter than the label.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.85f)
            )
        }
    }
}

/**
 * The caller's modifier is applied before the tile's own background. This lets the weight and
 * fillMaxWidth from the parent column set the size that the rounded background fills.
 */
@Composable
private fun BmiStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .background(BmiStatBackground, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 10dp circle drawn in BmiStatDot sits before the label and value.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(BmiStatDot, CircleShape)
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = label,
                color = BmiMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // Values are limited to one line with an ellipsis, because a tile is only half the row
            // wide.
            Text(
                text = value,
                color = BmiInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The Box stacks the text column and the silhouette icon. The icon is declared second, so it is
 * drawn on top of the text wherever the two overlap in the bottom-end corner.
 */
@Composable
private fun BmiValuePanel(
    bmiValue: String,
    category: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(BmiPanelBackground, RoundedCornerShape(18.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The category passes through localizeBmiSentenceLabel, and the result is inserted as
            // the format argument of wellness_bmi_sentence. The sentence may wrap to two lines
            // before it is cut with an ellipsis.
            Text(
                text = stringResource(R.string.wellness_bmi_sentence, localizeBmiSentenceLabel(category)),
                color = BmiMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The BMI value is shown exactly as it arrives from state, at 42sp on a single line.
            Text(
                text = bmiValue,
                color = BmiGreen,
                fontSize = 42.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
        Icon(
            imageVector = Icons.Default.AccessibilityNew,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(72.dp),
            tint = BmiSilhouette
        )
    }
}

/**
 * These file-private colours are shared by the card, the tiles and the panel.
 */
private val BmiInk = Color(0xFF1A1C24)
private val BmiMuted = Color(0xFF737A8A)
private val BmiStatBackground = Color(0xFFE3F2FF)
private val BmiStatDot = Color(0xFF337AF5)
private val BmiPanelBackground = Color(0xFFEDFAED)
private val BmiGreen = Color(0xFF38B861)
/**
 * The 0.48 alpha is applied once, when this property is first initialized, not on every
 * recomposition.
 */
private val BmiSilhouette = Color(0xFF8CD19E).copy(alpha = 0.48f)
private val BmiPrimary = Color(0xFF087BAC)
