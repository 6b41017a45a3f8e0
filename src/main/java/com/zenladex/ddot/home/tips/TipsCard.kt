/*
 * Draws a home-screen card that shows one tip from DiabetesCareTips with a "Tips" header, a
 * "Today" pill, the tip text and a "See all N tips" link, and calls onOpenAllTips when any part of
 * the card is tapped. The tip, the spoken description and both gradient brushes are held with
 * remember and no keys, so recompositions reuse them. They are rebuilt only when the card leaves
 * and re-enters composition. Screen readers get one sentence naming the tip and the tip count,
 * while the lightbulb icon is hidden from semantics.
 */
package com.zenladex.ddot.home.tips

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed blue for the border, icon circle and lightbulb tint, so these parts keep the same hue
 * whatever the theme is.
 */
private val TipsIosBrandPrimary = Color(0xFF096AA3)
/**
 * Fixed card background, also independent of the theme.
 */
private val TipsCardFill = Color(0xFFEBF5FF)

@Composable
fun TipsCard(
    onOpenAllTips: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read from the theme on every recomposition, so the pill, link text and arrow follow the
    // theme while the brand-colored parts stay fixed.
    val primary = MaterialTheme.colorScheme.primary
    val brandPrimary = TipsIosBrandPrimary
    // Taken once when the card enters composition, so recompositions keep showing the same tip
    // rather than calling dailyTip() again.
    val dailyTip = remember { DiabetesCareTips.dailyTip() }
    // With a tip T and 20 tips this yields "Tips. Today's tip: T. Double tap to open all 20
    // tips.", which holds the full tip even when the visible text is cut off.
    val cardSemantics = remember {
        buildString {
            append("Tips. Today's tip: ")
            append(dailyTip)
            append(". Double tap to open all ")
            append(DiabetesCareTips.tips.size)
            append(" tips.")
        }
    }
    // Goes from 28% to 10% opacity; the Offset.Infinite end makes the gradient run diagonally to
    // the far corner of whatever size it is drawn at.
    val borderBrush = remember {
        Brush.linearGradient(
            colors = listOf(
                brandPrimary.copy(alpha = 0.28f),
                brandPrimary.copy(alpha = 0.10f)
            ),
            start = Offset.Zero,
            end = Offset.Infinite
        )
    }
    val iconCircleBrush = remember {
        Brush.linearGradient(
            colors = listOf(
                brandPrimary.copy(alpha = 0.22f),
                brandPrimary.copy(alpha = 0.10f)
            ),
            start = Offset.Zero,
            end = Offset.Infinite
        )
    }
    // Modifier order matters: the shadow is laid out before the 5dp bottom padding, so it covers
    // the padded area. Clip, border and clickable act on the inset rounded shape, which keeps the
    // ripple inside the corners.
    Surface(
        modifier = modifier
            .semantics(mergeDescendants = false) { contentDescription = cardSemantics }
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(20.dp),
                ambientColor = Color.Black.copy(alpha = 0.10f),
                spotColor = Color.Black.copy(alpha = 0.10f)
            )
            .padding(bottom = 5.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .border(
                width = 1.dp,
                brush = borderBrush,
                shape = RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onOpenAllTips),
        shape = RoundedCornerShape(20.dp),
        color = TipsCardFill
    ) {
        // Top alignment keeps the icon level with the header when the tip wraps over several
        // lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(iconCircleBrush),
                contentAlignment = Alignment.Center
            ) {
                // Null description plus cleared semantics keeps the icon out of the accessibility
                // tree, since the card's description already covers its meaning.
                Icon(
                    imageVector = Icons.Filled.Lightbulb,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .clearAndSetSemantics { },
                    tint = brandPrimary.copy(alpha = 0.95f)
                )
            }
            // Weight gives the text all width left after the 44dp icon and 12dp gap, so long tips
            // wrap instead of pushing the icon out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Tips",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black.copy(alpha = 0.86f)
                )
                Spacer(Modifier.height(8.dp))
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill at any
                // height.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = primary.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = "Today",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = primary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Tips longer than four lines end with an ellipsis on screen; the spoken
                // description still carries the whole text.
                Text(
                    text = dailyTip,
                    color = Color.Black.copy(alpha = 0.72f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Start,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The count here is read on each recomposition, unlike the one in the
                    // remembered description.
                    Text(
                        text = "See all ${DiabetesCareTips.tips.size} tips",
                        color = primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Decorative only; the auto-mirrored icon flips to point the other way in
                    // right-to-left layouts.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = primary
                    )
                }
            }
        }
    }
}
