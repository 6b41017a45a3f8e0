/*
 * Home screen cards. Most of the functions here wrap another dashboard card and add a full-width
 * modifier, a flat white section, or a model image width picked from the measured width. The other
 * functions draw two fixed-height quick-link cards that share one row. The private colours and
 * width helpers are shared by the functions in this file.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bloodtype
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used as the title colour of the blood donors quick-link card.
 */
private val NewHomeInk = Color(0xFF1A1D24)

/**
 * Used as the subtitle colour of the blood donors quick-link card.
 */
private val NewHomeMuted = Color(0xFF737986)

private val NewHomeSurface = Color(0xFFF2F5FA)

@Composable
fun NewHomeIosSensorCard(
    sensorCardState: HomeSensorCardState,
    showConnectHub: Boolean,
    onConnectSensor: () -> Unit,
    onCardTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passes every argument through unchanged. Unlike most of its siblings, it adds no
    // fillMaxWidth, so the caller's modifier alone sets the width.
    LightDialSensorCard(
        sensorCardState = sensorCardState,
        showConnectHub = showConnectHub,
        onConnectSensor = onConnectSensor,
        onCardTap = onCardTap,
        modifier = modifier
    )
}

@Composable
fun NewHomeFlatSection(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Full-width white section with 16dp horizontal and 18dp vertical padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 18.dp)
    ) {
        // The content runs inside the Column, so several children emitted by the lambda stack
        // vertically within the shared padding.
        content()
    }
}

private val NewHomePrimary = Color(0xFF0A6BA3)

@Composable
fun NewHomeMealImpactCard(
    dashboardState: MealImpactDashboardState,
    isLoading: Boolean,
    onLogMeal: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth is chained after the caller's modifier, so any size set by the caller applies
    // first.
    MealImpactDashboardCard(
        dashboardState = dashboardState,
        isLoading = isLoading,
        onLogMeal = onLogMeal,
        onOpenDetail = onOpenDetail,
        modifier = modifier.fillMaxWidth()
    )
}

@Composable
fun NewHomeMedicationsDashboardCard(
    dashboardState: MedicationsDashboardState,
    isLoading: Boolean,
    onAdd: () -> Unit,
    onViewAll: () -> Unit,
    onTapTaken: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints measures the space it is given so the image width can follow the screen.
    // The caller's modifier goes on this box; the inner card gets no modifier, only the computed
    // width.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // For example, a 390dp maxWidth falls in the 360–420 band and gives an 80dp image.
        val imageWidth = responsiveModelImageWidth(maxWidth)
        MedicationsDashboardCard(
            dashboardState = dashboardState,
            isLoading = isLoading,
            onAdd = onAdd,
            onViewAll = onViewAll,
            onTapTaken = onTapTaken,
            imageWidth = imageWidth
        )
    }
}

@Composable
fun NewHomeInsulinDashboardCard(
    dashboardState: InsulinDashboardState,
    isLoading: Boolean,
    onLogInsulin: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val imageWidth = responsiveModelImageWidth(maxWidth)
        // The parameter names differ from this wrapper's: dashboardState becomes state and the
        // measured width is passed as modelImageWidth.
        InsulinDashboardCard(
            state = dashboardState,
            isLoading = isLoading,
            onLogInsulin = onLogInsulin,
            modelImageWidth = imageWidth,
            onOpenDetail = onOpenDetail
        )
    }
}

@Composable
fun NewHomeStepsDashboardCard(
    dashboardState: StepsDashboardState,
    isLoading: Boolean,
    isSyncing: Boolean,
    onSync: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Placing the steps card inside the flat section gives it the white background and 16dp/18dp
    // padding. The caller's modifier styles the section, not the steps card.
    NewHomeFlatSection(modifier = modifier) {
        StepsDashboardCard(
            state = dashboardState,
            isLoading = isLoading,
            isSyncing = isSyncing,
            onSync = onSync
        )
    }
}

@Composable
fun NewHomeActivityCard(
    state: ActivityDashboardState,
    isLoadingExercise: Boolean,
    onEnterExercise: () -> Unit,
    onOpenActivityDetails: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isLoadingExercise is passed on as isRefreshing, and onOpenActivityDetails as onOpenHistory.
    ActivityDashboardCard(
        state = state,
        isRefreshing = isLoadingExercise,
        onEnterExercise = onEnterExercise,
        onOpenHistory = onOpenActivityDetails,
        modifier = modifier.fillMaxWidth()
    )
}

private val ActivityTop = Color(0xFFE8F4FF)

private val ActivityBottom = Color(0xFFD6EBFA)

private val NewHomeWellnessInk = Color(0xFF142E24)

private val WellnessSoftInk = Color(0xFF2E5242)

private val WellnessSage = Color(0xFF38946B)

private val WellnessDeepTeal = Color(0xFF1A6B61)

// Two equally weighted quick-link cards: wellness and blood donors.
@Composable
fun NewHomeQuickLinksRow(
    onOpenWellness: () -> Unit,
    onOpenBloodDonors: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both cards take weight 1f, so they split the width left after the 10dp gap equally. A
        // 360dp row gives 175dp each, and fillMaxWidth inside each card fills that slot.
        WellnessQuickLinkCard(onClick = onOpenWellness, modifier = Modifier.weight(1f))
        BloodDonorsQuickLinkCard(onClick = onOpenBloodDonors, modifier = Modifier.weight(1f))
    }
}

// Green gradient wellness link card with a leaf icon and an arrow.
@Composable
fun WellnessQuickLinkCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A Box is used so the decorative circle can sit under the text column. clip comes before
    // background and clickable, so the gradient, the circle and the press ripple all stay inside
    // the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(126.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFE6F5ED),
                        Color(0xFFD1EDE6),
                        Color(0xFFC7E6E0)
                    )
                )
            )
            .clickable(onClick = onClick)
    ) {
        // Drawn first, so it lies behind the content. The -28dp offset pushes the 88dp circle
        // partly past the top-left corner, and the card's clip cuts off the overflow.
        Box(
            modifier = Modifier
                .size(88.dp)
                .offset(x = (-28).dp, y = (-28).dp)
                .background(WellnessSage.copy(alpha = 0.16f), CircleShape)
        )

        // fillMaxSize makes the column take the card's full 126dp height, and the 14dp padding
        // insets all content from the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(
                            color = Color.White.copy(alpha = 0.55f),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Eco,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = WellnessDeepTeal
                    )
                }
                // The weighted spacer takes up the free width, pushing the arrow icon to the right
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    imageVector = Icons.Default.NorthEast,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = WellnessDeepTeal.copy(alpha = 0.85f)
                )
            }

            // maxLines = 1 with no overflow setting means a long title is cut at the edge rather
            // than ellipsized.
            Text(
                text = stringResource(R.string.home_link_wellness),
                color = NewHomeWellnessInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )

            // Two lines at most with an ellipsis, so a long subtitle cannot grow past the fixed
            // card height.
            Text(
                text = stringResource(R.string.home_link_wellness_sub),
                color = WellnessSoftInk.copy(alpha = 0.85f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Red gradient blood donors link card, laid out like the wellness card beside it.
@Composable
fun BloodDonorsQuickLinkCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A Column with the same height, corner radius, padding and spacing as the wellness card, so
    // the two line up in the row, but with no decorative circle. padding comes after clickable, so
    // the padded edge also responds to taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(126.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFFDECEC), Color(0xFFF9D9DB))))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The spacer weight pushes the arrow to the right, as in the wellness card's header row.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(color = Color.White.copy(alpha = 0.55f), shape = CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Bloodtype,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BloodDonorsRed
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                imageVector = Icons.Default.NorthEast,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = BloodDonorsRed.copy(alpha = 0.85f)
            )
        }
        // Like the wellness title, this is one line, cut rather than ellipsized when it is too
        // long.
        Text(text = stringResource(R.string.home_link_donors), color = NewHomeInk, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(
            text = stringResource(R.string.home_link_donors_sub),
            color = NewHomeMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * It is declared below the functions that use it. As a top-level property, it is initialized when
 * the file's class loads, before any composable here can run.
 */
private val BloodDonorsRed = Color(0xFFC62828)

/**
 * The checks use strict less-than, so exactly 360dp gives 100dp and exactly 420dp gives 110dp; for
 * example, 300dp gives 88dp.
 */
private fun responsiveHeroImageWidth(maxWidth: Dp): Dp = when {
    maxWidth < 360.dp -> 88.dp
    maxWidth < 420.dp -> 100.dp
    else -> 110.dp
}

/**
 * Uses the same bands as the hero helper with smaller results: 359dp gives 72dp, 400dp gives 80dp,
 * and 420dp or more gives 84dp.
 */
private fun responsiveModelImageWidth(maxWidth: Dp): Dp = when {
    maxWidth < 360.dp -> 72.dp
    maxWidth < 420.dp -> 80.dp
    else -> 84.dp
}
