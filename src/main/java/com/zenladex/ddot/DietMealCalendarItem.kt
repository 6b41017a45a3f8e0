/*
 * Shows the combined all-meals calendar card and ties its taps to shared state owned by the
 * caller. A header tap toggles the card's expansion under the "ALL" key. A day tap selects or
 * clears that day, and edit stores the chosen record for editing.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.models.DietLogRecord

import java.util.Date

@Composable
internal fun LazyItemScope.DietMealCalendarItem(range: DietDateRange, records: MutableState<List<DietLogRecord>>, expandedMealType: MutableState<String?>, selectedDay: MutableState<Date?>, editingRecord: MutableState<DietLogRecord?>) {
    // A day tap clears the selection when the same calendar day is already selected, and otherwise
    // selects the tapped day.
    DietMealCalendarCard(
        title = "All meals",
        subtitle = "Days you logged food",
        color = DietPageAccent,
        records = records.value,
        range = range,
        selected = true,
        expanded = expandedMealType.value == "ALL",
        selectedDay = selectedDay.value,
        onClick = remember {
            {
                // This reads the current value at tap time, so the same callback both opens and
                // closes the card. Opening "ALL" replaces any expanded meal type, so only one card
                // is open.
                expandedMealType.value = if (expandedMealType.value == "ALL") null else "ALL"
            }
        },
        onDayClick = remember {
            { day: Date ->
                selectedDay.value = if (selectedDay.value?.let { isSameDay(it, day) } == true) null else day
            }
        },
        onEdit = remember { { record: DietLogRecord -> editingRecord.value = record } }
    )
}
