/*
 * Shows one meal type's calendar card with a formatted title, its logged count and a per-type
 * accent color. It shares the expansion, selected-day and editing state with the all-meals card,
 * so those cards stay mutually consistent.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.models.DietLogRecord

import java.util.Date

@Composable
internal fun LazyItemScope.DietMealTypeItem(mealType: String, typed: List<DietLogRecord>, range: DietDateRange, expandedMealType: MutableState<String?>, selectedDay: MutableState<Date?>, editingRecord: MutableState<DietLogRecord?>) {
    // The subtitle counts the records passed in, so for example three typed records show "3
    // logged".
    DietMealCalendarCard(
        title = MealImpactPresentation.formattedMealType(mealType),
        subtitle = "${typed.size} logged",
        color = MealImpactPresentation.mealTypeAccent(mealType),
        records = typed,
        range = range,
        selected = false,
        expanded = expandedMealType.value == mealType,
        selectedDay = selectedDay.value,
        onClick = remember(mealType) {
            {
                // The callback is keyed on mealType because it captures that value. The day and
                // edit callbacks capture only the state holders, so they need no key. For example,
                // with "BREAKFAST" expanded, tapping breakfast sets null, and tapping lunch sets
                // that type.
                expandedMealType.value = if (expandedMealType.value == mealType) null else mealType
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
