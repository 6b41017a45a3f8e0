/*
 * Lays out the reminder-time section of the add-medication sheet inside the caller's column: a
 * hint, a sideways-scrolling row of preset chips, one row per entry in timeSlots, and a button to
 * add another time. Every control works on the shared SnapshotStateList timeSlots. Chips hand it
 * to ApplyPresetTimes. Each row's time button hands it, with the row's index, to PickTimeForSlot.
 * Remove links use RemoveTimeSlot, and the last button uses AddDefaultTimeSlot. Because the list
 * is snapshot state, changes to it recompose the rows below.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.AddMedicationSheetColumnContent(
    timeSlots: SnapshotStateList<String>,
    context: Context,
) {
                    Text(
                        stringResource(R.string.meds_frequency_hint),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.meds_quick_presets),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(6.dp))
                    // The horizontal scroll lets the preset chips run past the sheet's width
                    // instead of wrapping or shrinking. Each label is held to one line, so a long
                    // label widens its chip rather than growing taller.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each chip passes its preset and the shared list to ApplyPresetTimes, which
                        // handles the click.
                        AddMedicationTimePresets.forEach { preset ->
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color(0xFFEEF2F8))
                                    .clickable(onClick = ApplyPresetTimes(timeSlots, preset))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    stringResource(preset.labelRes),
                                    color = Color(0xFF2C3340),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Builds one row per slot, in list order. The index is captured per row so the
                    // pick and remove callbacks act on that position; with three slots, the rows
                    // get indexes 0, 1 and 2.
                    timeSlots.forEachIndexed { index, t ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the time button all the width left over after the
                            // remove link. When that link is hidden, the button fills the whole
                            // row.
                            OutlinedButton(
                                onClick = PickTimeForSlot(context, t, timeSlots, index),
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp)
                            ) { PillLabel(t) }
                            // The remove link appears only when there are at least two slots, so
                            // the last remaining slot can't be removed from this list.
                            if (timeSlots.size > 1) {
                                // The remove callback is remembered with index as its key. Each
                                // position keeps the same RemoveTimeSlot across recompositions,
                                // and a new one is built only when a row's index changes.
                                Text(
                                    stringResource(R.string.meds_remove),
                                    modifier = Modifier
                                        .clickable(onClick = remember(index) { RemoveTimeSlot(timeSlots, index) })
                                        .padding(8.dp),
                                    color = Color(0xFFD13B2C),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // This callback is remembered with no key, so it is built once for this
                    // composition and keeps the timeSlots list it was first given.
                    OutlinedButton(
                        onClick = remember { AddDefaultTimeSlot(timeSlots) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text(stringResource(R.string.meds_add_reminder_time)) }
}
