/*
 * The home page's meal impact card from a MealImpactDashboardState: a header, then a spinner, a
 * failure or empty note, or today's nutrient rings, the enrichment note and the latest meals with
 * their glucose impact; and always the log-meal action.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MealDashInk = Color(0xFF1A1C24)
private val MealDashMuted = Color(0xFF737986)
private val MealDashBlue = Color(0xFF0A6BA3)
private val MealDashDetailBg = Color(0xFFF5F7FA)
private val MealDashShape = RoundedCornerShape(14.dp)

/**
 * isLoading comes separately from dashboardState and is checked before anything in it, so while it
 * is true the spinner replaces even a stored failure or older meals. A null onOpenDetail hides the
 * arrow button. The log-meal button is drawn in every state, and modifier applies only to the
 * outer card, which then fills the width.
 */
@Composable
fun MealImpactDashboardCard(
    dashboardState: MealImpactDashboardState,
    isLoading: Boolean,
    onLogMeal: () -> Unit,
    onOpenDetail: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val state = dashboardState
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.home_meal_title), color = MealDashInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    // Only a mealCount of exactly 1 uses the singular string; 0 or 3 use the
                    // plural format with the count filled in. The count is shown even while
                    // loading or after a failure, whatever the state holds.
                    Text(
                        if (state.mealCount == 1) stringResource(R.string.home_meal_meals_one)
                        else stringResource(R.string.home_meal_meals_many, state.mealCount),
                        color = MealDashMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    )
                }
                if (onOpenDetail != null) {
                    // The 10dp padding comes after clip, background and clickable, so the whole
                    // 34dp circle takes taps and the arrow is drawn in the inner 14dp.
                    Icon(
                        Icons.Default.ArrowOutward,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp).clip(CircleShape).background(MealDashDetailBg)
                            .clickable(onClick = onOpenDetail).padding(10.dp),
                        tint = MealDashInk,
                    )
                }
            }

            when {
                // Branch order decides what shows. A state with loadFailed true and meals present
                // still shows only the error note, and an empty note needs both lists empty.
                isLoading -> Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MealDashBlue)
                }
                state.loadFailed -> MealDashNote(stringResource(R.string.home_meal_load_error))
                state.nutrients.isEmpty() && state.meals.isEmpty() ->
                    MealDashNote(stringResource(R.string.home_meal_empty))
                else -> {
                    // With meals but no nutrients, the content branch skips the ring row and draws
                    // only the note and the meal rows.
                    if (state.nutrients.isNotEmpty()) {
                        // Each nutrient tile gets weight 1f, so the tiles split the width equally.
                        // More nutrients make each tile narrower, which is why its texts are held
                        // to one or two lines.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            state.nutrients.forEach { nutrient -> MealDashNutrient(nutrient, Modifier.weight(1f)) }
                        }
                    }
                    // The enrichment note appears only when non-null, between the rings and the
                    // meals.
                    state.enrichmentNote?.let { note -> Text(note, color = MealDashMuted, fontSize = 12.sp) }
                    // Every meal in the list gets a row here with no cap, so the list's length is
                    // fixed wherever the state is built.
                    state.meals.forEach { meal -> MealDashMealRow(meal) }
                }
            }

            // clip comes before background and clickable so the blue fill and the touch ripple
            // both follow the 12dp corners.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MealDashBlue)
                    .clickable(onClick = onLogMeal).padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                Text(stringResource(R.string.home_meal_log), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun MealDashNote(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(MealDashDetailBg, MealDashShape).padding(14.dp),
        color = MealDashMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
    )
}

/** A ring of the nutrient's progress toward its target (none without one), its amount and status. */
@Composable
private fun MealDashNutrient(nutrient: MealImpactNutrientUi, modifier: Modifier) {
    // The caller's modifier carries the row weight. The soft fill is drawn before the padding, so
    // it covers the whole tile.
    Column(
        modifier.background(nutrient.softFill, MealDashShape).padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (nutrient.showsRing) {
                // The 44dp canvas sits centred in the 48dp box, and the label drawn after it lands
                // over the ring's centre.
                Canvas(Modifier.size(44.dp)) {
                    val stroke = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round)
                    // The faint full circle, at 16% of the accent's alpha, is the track the
                    // progress arc is drawn over.
                    drawArc(nutrient.accent.copy(alpha = 0.16f), 0f, 360f, useCenter = false, style = stroke)
                    // Compose starts arcs at three o'clock. Turning the canvas by -90° makes
                    // progress start at twelve o'clock and moves the sweep gradient's seam to the
                    // top as well.
                    rotate(degrees = -90f) {
                        // Sweep is 360° times ringProgress, with a floor of 0.001 so zero progress
                        // still draws a 0.36° arc, which the round cap shows as a dot. A progress
                        // of 0.5 gives 180°, running clockwise from top to bottom.
                        drawArc(
                            Brush.sweepGradient(nutrient.gradient), 0f, 360f * nutrient.ringProgress.coerceAtLeast(0.001f),
                            useCenter = false, style = stroke,
                        )
                    }
                }
            }
            // The short label comes from the nutrient key and is drawn whether or not a ring is
            // shown.
            Text(localizeMealNutrientShortLabel(nutrient.key), color = MealDashInk, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Text(nutrient.amountSummary, color = MealDashInk, fontSize = 10.sp, maxLines = 2, lineHeight = 13.sp)
        // The status takes the nutrient's accent colour and is cut to one line with an ellipsis.
        Text(localizeMealNutrientStatus(nutrient.status), color = nutrient.accent, fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun MealDashMealRow(meal: MealImpactMealUi) {
    val glucose = meal.glucose
    Column(
        Modifier.fillMaxWidth().background(MealDashDetailBg, MealDashShape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(meal.mealTypeLabel, color = meal.mealTypeAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Weight 1f lets the timestamp take the space left over, which pins the score to the
            // row's right end.
            Text(meal.timestampText, modifier = Modifier.weight(1f), color = MealDashMuted, fontSize = 11.sp)
            Text(meal.scoreText, color = MealDashInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(meal.mealName, color = MealDashInk, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only the values that are present are joined. Both give "before · peak", only a peak
        // gives just the peak text, and neither gives an empty string.
        val readings = listOfNotNull(
            glucose.beforeMgdl?.let { stringResource(R.string.home_meal_before, it) },
            glucose.peakMgdl?.let { stringResource(R.string.home_meal_peak, it) },
        ).joinToString(" · ")
        // With no readings the glucose label stands alone; otherwise readings follow it, as in
        // "label · before · peak". A pending reading is always muted, whatever its accent.
        Text(
            if (readings.isEmpty()) glucose.label else "${glucose.label} · $readings",
            color = if (glucose.isPending) MealDashMuted else glucose.accent,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
