/*
 * Fills a lazy column with the diet log page: a summary, the filters, an optional error, stats,
 * then either an empty state or calendars with record cards, and finally a create entry. Callers
 * pass in shared Compose state holders that the emitted items read and write, such as the selected
 * day, the expanded meal type, the record being edited and the create-sheet flag. Which items
 * appear is decided from the state values read at the moment invoke runs.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.models.DietLogRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * displayedRecords supplies the cards, while records drives the empty state and the calendars;
 * both are passed in, so any filtering of the cards happens in the caller.
 */
internal class DietLogsListContent(
    private val displayedRecords: List<DietLogRecord>,
    private val range: DietDateRange,
    private val selectedFilter: MutableState<DietLogsTimeFilter>,
    private val customFrom: MutableState<Date?>,
    private val customTo: MutableState<Date?>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val stats: DietLogStats,
    private val records: MutableState<List<DietLogRecord>>,
    private val expandedMealType: MutableState<String?>,
    private val selectedDay: MutableState<Date?>,
    private val editingRecord: MutableState<DietLogRecord?>,
    private val showCreateSheet: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * Section items use fixed string keys and cards use record ids, so ids must be unique within
     * displayedRecords and must differ from the section keys, because LazyColumn rejects duplicate
     * keys.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "summary") {
            DietLogsSummary(range = range, selectedFilter = selectedFilter)
        }
        lazyColumn.item(key = "filters") {
            DietLogsFilters(
                selectedFilter = selectedFilter,
                customFrom = customFrom,
                customTo = customTo,
                context = context,
            )
        }
        // The error row is emitted only while errorMessage is non-null, and the same holder is
        // handed on to DietLogsError.
        if (errorMessage.value != null) {
            lazyColumn.item(key = "error") {
                DietLogsError(errorMessage = errorMessage)
            }
        }
        lazyColumn.item(key = "stats") {
            DietStatsItem(stats = stats)
        }
        // Emptiness is judged on records, not on displayedRecords, so an empty filtered list still
        // shows the calendars and falls through to the empty-day check below.
        if (records.value.isEmpty()) {
            lazyColumn.item(key = "empty") {
                DietLogsEmptyState()
            }
        } else {
            lazyColumn.item(key = "calendar_header") {
                DietLogsCalendarHeader()
            }
            lazyColumn.item(key = "calendar_all") {
                DietMealCalendarItem(
                    range = range,
                    records = records,
                    expandedMealType = expandedMealType,
                    selectedDay = selectedDay,
                    editingRecord = editingRecord,
                )
            }
            // One calendar section per meal type that has at least one record
            val mealTypes = listOf("BREAKFAST", "LUNCH", "DINNER", "SNACK")
            for (mealType in mealTypes) {
                // Matching ignores case, so a record stored as "lunch" lands in the LUNCH section;
                // a meal type outside these four gets no per-type section.
                val mealTypeRecords = records.value.filter {
                    it.mealType.equals(mealType, ignoreCase = true)
                }
                if (mealTypeRecords.isNotEmpty()) {
                    // The key embeds the meal type, for example "calendar_LUNCH", which keeps the
                    // four possible sections distinct.
                    lazyColumn.item(key = "calendar_$mealType") {
                        DietMealTypeItem(
                            mealType = mealType,
                            typed = mealTypeRecords,
                            range = range,
                            expandedMealType = expandedMealType,
                            selectedDay = selectedDay,
                            editingRecord = editingRecord,
                        )
                    }
                }
            }
            // The value is copied into a local so the non-null smart cast holds inside the item
            // lambda, which runs later and would otherwise have to re-read the state.
            val selectedDayValue = selectedDay.value
            if (selectedDayValue != null) {
                lazyColumn.item(key = "selected_day") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The pattern gives the full weekday name, the day, a short month name and
                        // a four-digit year in English, and a new formatter is built on each
                        // composition.
                        Text(
                            text = SimpleDateFormat("EEEE, d MMM yyyy", Locale.US)
                                .format(selectedDayValue),
                            modifier = Modifier.weight(1f),
                            color = DietPageInk,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Tapping "Show all" clears the selected day, which also drops this header
                        // row the next time the list is built.
                        Text(
                            text = "Show all",
                            modifier = Modifier.clickable { selectedDay.value = null },
                            color = DietPageAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // The empty-day notice appears only when a day is selected and nothing matches it;
            // with no day selected, an empty displayedRecords simply emits zero cards.
            if (displayedRecords.isEmpty() && selectedDay.value != null) {
                lazyColumn.item(key = "empty_day") {
                    DietLogsEmptyDay()
                }
            } else {
                val items = displayedRecords
                // Cards are keyed by record id so that item state follows each record when the
                // list changes, and tapping a card stores that record in editingRecord.
                lazyColumn.items(items.size, key = { items[it].id }, contentType = { null }) { index ->
                    val record = items[index]
                    DietLogEntryCard(record = record, onClick = { editingRecord.value = record })
                }
            }
        }
        // The create entry is emitted last in every branch, so it always follows the cards, the
        // empty-day notice or the empty state.
        lazyColumn.item(key = "log_new") {
            NewDietLogEntry(showCreateSheet = showCreateSheet)
        }
    }
}
