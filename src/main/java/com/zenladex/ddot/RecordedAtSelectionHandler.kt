/*
 * Builds the picker callback that replaces the recorded time with the selected Calendar.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Calendar

internal fun recordedAtSelectionHandler(recordedAt: MutableState<Calendar>): (Calendar) -> Unit =
    { selectedCalendar -> recordedAt.value = selectedCalendar }
