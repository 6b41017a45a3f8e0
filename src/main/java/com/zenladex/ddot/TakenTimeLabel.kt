/*
 * Draws a clock icon, an 8dp gap and the taken-at time, formatted with the caller's
 * SimpleDateFormat, inside a row.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar

@Composable
private fun RowScope.TakenTimeLabel(
    timeFmt: SimpleDateFormat,
    takenAtCal: MutableState<Calendar>,
) {
    // contentDescription is null, so accessibility services treat the icon as decorative and read
    // the time text next to it instead.
    Icon(
        Icons.Default.AccessTime,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    // Reading takenAtCal.value here subscribes this composable to the state, so a write from a
    // time handler redraws the time text.
    val s = timeFmt.format(takenAtCal.value.time)
    Text(s)
}
