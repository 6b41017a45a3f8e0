/*
 * Renders an ActivityDashboardState as a white card: a title and subtitle, three summary tiles,
 * one row per recent workout and a log button. While isRefreshing is true a spinner replaces the
 * tiles and workout rows, but the heading and log button stay. The card holds no state of its own;
 * the two callbacks run only from taps on the log button and the corner arrow. The arrow is laid
 * over the column in the same Box, aligned to the top-end corner.
 */
package com.zenladex.ddot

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
import androidx.compose.material.icons.filled.ArrowOutward
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette private to this card.
 */
private val ActInk = Color(0xFF1A1C24)
private val ActMuted = Color(0xFF737A8A)
private val ActAccent = Color(0xFF337AE6)
private val ActOrange = Color(0xFFEA850F)
private val ActTile = Color(0xFFF5F7FA)

/**
 * The dashboard's activity card: the week's workouts, minutes and calories, the newest sessions and
 * a log action. The corner arrow opens the activity logs.
 */
@Composable
fun ActivityDashboardCard(
    state: ActivityDashboardState,
    isRefreshing: Boolean,
    onEnterExercise: () -> Unit,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxWidth().background(Color.White)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.home_activity_title), color = ActInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text(localizeActivitySubtitle(state), color = ActMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            // While refreshing, the spinner gets 24dp of vertical padding so the card keeps some
            // height in place of the hidden tiles.
            if (isRefreshing) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = ActAccent)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Counts above zero are printed as numbers, and zero or below shows a dash: a
                    // workoutCount of 3 shows "3", 0 shows "—". Minutes come ready-made as a
                    // string and are printed unchanged.
                    ActivityCardTile(if (state.workoutCount > 0) state.workoutCount.toString() else "—", stringResource(R.string.home_activity_mini_workouts), Modifier.weight(1f))
                    ActivityCardTile(state.headlineMinutes, stringResource(R.string.home_activity_mini_min), Modifier.weight(1f))
                    ActivityCardTile(if (state.totalCalories > 0) state.totalCalories.toString() else "—", stringResource(R.string.home_activity_mini_cal), Modifier.weight(1f))
                }
                // One row per entry in recentWorkouts, in list order. An empty list simply adds no
                // rows.
                state.recentWorkouts.forEach { workout ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Default.DirectionsRun, contentDescription = null, modifier = Modifier.size(18.dp), tint = ActOrange)
                        Text(workout.typeName, modifier = Modifier.weight(1f), color = ActInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("${workout.durationMinutes} ${stringResource(R.string.exercise_unit_min)}", color = ActMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // Sits outside the refresh branch, so logging an exercise stays possible while data
            // reloads.
            LogNewEntryButton(title = stringResource(R.string.home_activity_log), color = ActAccent, onClick = onEnterExercise, modifier = Modifier)
        }
        // Declared after the column, so it is drawn on top and receives taps in the corner. The
        // chain is a 34dp box clipped to a circle before clickable, so the touch ripple is round.
        // The final 10dp padding leaves 34 − 2×10 = 14dp for the glyph.
        Icon(
            Icons.Default.ArrowOutward,
            contentDescription = stringResource(R.string.home_activity_cd_all),
            modifier = Modifier.align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 10.dp)
                .size(34.dp).clip(CircleShape)
                .clickable(onClick = onOpenHistory)
                .padding(10.dp),
            tint = ActInk,
        )
    }
}

/**
 * A single stat tile. The width comes from the caller's modifier; the three tiles each get weight
 * 1f, so they split the row equally.
 */
@Composable
private fun ActivityCardTile(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.background(ActTile, RoundedCornerShape(14.dp)).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(value, color = ActInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ActMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}
