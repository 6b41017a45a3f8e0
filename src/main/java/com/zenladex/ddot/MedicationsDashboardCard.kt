/*
 * The home page's medications card (new layout) from a MedicationsDashboardState: a header, then a
 * spinner, an empty note or four selectable rings (course, today, doses, track) with the selected
 * one's detail, the course days and the latest dose taken; and always the add and view-all actions.
 * The only local state is the selected ring.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MedDashInk = Color(0xFF1A1C24)
private val MedDashMuted = Color(0xFF737986)
private val MedDashBlue = Color(0xFF0A6BA3)
private val MedDashGreen = Color(0xFF2E9E6B)
private val MedDashOrange = Color(0xFFF28C33)
private val MedDashPurple = Color(0xFF7359BF)
private val MedDashWarning = Color(0xFFEB6138)
private val MedDashDetailBg = Color(0xFFF5F7FA)
private val MedDashShape = RoundedCornerShape(14.dp)

@Composable
fun MedicationsDashboardCard(
    dashboardState: MedicationsDashboardState,
    isLoading: Boolean,
    onAdd: () -> Unit,
    onViewAll: () -> Unit,
    onTapTaken: () -> Unit = MedicationsDashboardCardEmptyCallback,
    imageWidth: Dp = 84.dp,
    modifier: Modifier = Modifier,
) {
    val state = dashboardState
    val selectedPie = remember { mutableStateOf(MedicationPieKind.Today) }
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
                    Text(stringResource(R.string.home_meds_title), color = MedDashInk, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (state.hasActiveMedication) stringResource(R.string.home_meds_active_count, state.activeCount)
                        else stringResource(R.string.home_meds_subtitle),
                        color = MedDashMuted, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    )
                    if (state.hasActiveMedication) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            MedDashPill(localizeMedicationFrequency(state.frequencyLabel), MedDashBlue)
                            MedDashPill(
                                localizeMedicationStatusTitle(state.statusTitle),
                                if (state.isOnTrack) MedDashGreen else MedDashWarning,
                            )
                        }
                    }
                }
                Image(
                    painter = painterResource(R.drawable.medication_model),
                    contentDescription = null,
                    modifier = Modifier.width(imageWidth).height(imageWidth * 1.1f),
                    contentScale = ContentScale.Fit,
                )
            }

            if (isLoading) {
                Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MedDashBlue)
                }
            } else if (!state.hasActiveMedication) {
                Text(
                    stringResource(R.string.home_meds_empty),
                    modifier = Modifier.fillMaxWidth().background(MedDashDetailBg, MedDashShape).padding(14.dp),
                    color = MedDashMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
                )
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MedicationPieKind.entries.forEach { kind ->
                        MedDashPieChip(
                            kind = kind,
                            state = state,
                            isSelected = selectedPie.value == kind,
                            onSelect = remember { MedicationsDashboardCardSelectPie(selectedPie) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Column(
                    Modifier.fillMaxWidth().background(MedDashDetailBg, MedDashShape).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(state.medicationName, color = MedDashInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(medDashPieDetail(selectedPie.value, state), color = MedDashMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                if (state.courseDayMarks.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        state.courseDayMarks.forEach { mark -> MedDashCourseDay(mark, Modifier.weight(1f)) }
                    }
                }
                state.latestTaken?.let { taken ->
                    Row(
                        Modifier.fillMaxWidth().clip(MedDashShape).background(MedDashGreen.copy(alpha = 0.08f))
                            .clickable(onClick = onTapTaken).padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = MedDashGreen)
                        Column(Modifier.weight(1f)) {
                            Text(taken.name, color = MedDashInk, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (taken.doseLine.isNotBlank()) Text(taken.doseLine, color = MedDashMuted, fontSize = 12.sp)
                        }
                        Text(taken.takenAtText, color = MedDashGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(MedDashBlue)
                        .clickable(onClick = onAdd).padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                    Text(localizeMedicationStatusTitle(state.actionTitle), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    stringResource(R.string.home_meds_view_all),
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, MedDashBlue, RoundedCornerShape(12.dp))
                        .clickable(onClick = onViewAll).padding(horizontal = 14.dp, vertical = 12.dp),
                    color = MedDashBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun MedDashPill(text: String, tint: Color) {
    Text(
        text,
        modifier = Modifier.background(tint.copy(alpha = 0.1f), CircleShape).padding(horizontal = 9.dp, vertical = 5.dp),
        color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun MedDashPieChip(
    kind: MedicationPieKind,
    state: MedicationsDashboardState,
    isSelected: Boolean,
    onSelect: (MedicationPieKind) -> Unit,
    modifier: Modifier,
) {
    val accent = medDashPieAccent(kind, state)
    val progress = medDashPieProgress(kind, state)
    Column(
        modifier.clip(MedDashShape)
            .background(if (isSelected) accent.copy(alpha = 0.08f) else Color.Transparent)
            .clickable { onSelect(kind) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(52.dp)) {
                val stroke = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round)
                drawArc(accent.copy(alpha = 0.14f), 0f, 360f, useCenter = false, style = stroke)
                drawArc(accent, -90f, 360f * progress.coerceAtLeast(0.001f), useCenter = false, style = stroke)
            }
            Text(medDashPieCenter(kind, state), color = MedDashInk, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Text(
            localizeMedPieTitle(kind.name),
            color = if (isSelected) MedDashInk else MedDashMuted,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
        )
        Text(
            localizeMedPieHint(
                kind.name, state.dosesTakenToday, state.dosesPerDay, state.isOnTrack, state.mealTimingLabel,
                state.courseTotalDays,
            ),
            color = MedDashMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun MedDashCourseDay(mark: MedicationCourseDayMark, modifier: Modifier) {
    val (bg, fg) = when (mark.state) {
        MedicationCourseDayState.Completed -> MedDashGreen to Color.White
        MedicationCourseDayState.Today -> MedDashBlue to Color.White
        MedicationCourseDayState.Remaining -> MedDashDetailBg to MedDashMuted
    }
    Box(modifier.height(24.dp).background(bg, RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
        Text("${mark.dayOfMonth}", color = fg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The selected ring's line under the medication's name. */
@Composable
private fun medDashPieDetail(kind: MedicationPieKind, state: MedicationsDashboardState): String = when (kind) {
    MedicationPieKind.Course -> state.courseLabel
    MedicationPieKind.Today -> "${state.dosesTakenToday} / ${state.dosesPerDay} · ${localizeMealTimingLabel(state.mealTimingLabel)}"
    MedicationPieKind.Doses -> "${state.doseLine} · ${state.nextDoseTime}"
    MedicationPieKind.Track -> localizeMedicationStatusTitle(state.statusTitle)
}

private fun medDashPieProgress(kind: MedicationPieKind, state: MedicationsDashboardState): Float = when (kind) {
    MedicationPieKind.Course -> if (state.courseTotalDays > 0) state.courseElapsedDays / state.courseTotalDays.toFloat() else 0f
    MedicationPieKind.Today, MedicationPieKind.Doses -> state.dosesTakenToday / state.dosesPerDay.coerceAtLeast(1).toFloat()
    MedicationPieKind.Track -> 1f
}.coerceIn(0f, 1f)

private fun medDashPieAccent(kind: MedicationPieKind, state: MedicationsDashboardState): Color = when (kind) {
    MedicationPieKind.Course -> MedDashPurple
    MedicationPieKind.Today -> MedDashBlue
    MedicationPieKind.Doses -> MedDashOrange
    MedicationPieKind.Track -> if (state.isOnTrack) MedDashGreen else MedDashWarning
}

private fun medDashPieCenter(kind: MedicationPieKind, state: MedicationsDashboardState): String = when (kind) {
    MedicationPieKind.Course -> if (state.courseTotalDays > 0) "${state.courseElapsedDays}/${state.courseTotalDays}" else "—"
    MedicationPieKind.Today -> "${state.dosesTakenToday}/${state.dosesPerDay}"
    MedicationPieKind.Doses -> state.nextDoseTime
    MedicationPieKind.Track -> if (state.isOnTrack) "✓" else "!"
}
