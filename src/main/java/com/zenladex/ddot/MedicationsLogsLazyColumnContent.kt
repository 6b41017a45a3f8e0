package com.zenladex.ddot

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto

import java.util.Date

/**
 * LazyColumn の項目を選択中のタブに応じて組み立てる。
 */
internal class MedicationsLogsLazyColumnContent(
    private val currentlyTaking: List<MedicationDto>,
    private val takenTodayRows: List<IntakeDto>,
    private val pastAndOther: List<MedicationDto>,
    private val periodTakenIntakes: List<IntakeDto>,
    private val range: MedLogsDateRange,
    private val selectedTab: MutableState<MedicationsLogsTab>,
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
    private val customFrom: MutableState<Date>,
    private val customTo: MutableState<Date>,
    private val context: Context,
    private val errorMessage: MutableState<String?>,
    private val stats: MedicationsLogStats,
    private val todayIntakes: List<IntakeDto>,
    private val markingKey: MutableState<String?>,
    private val markParams: MutableState<MedicationMarkSlotParams?>,
    private val editingRecord: MutableState<MedicationDto?>,
    private val stopConfirmMed: MutableState<MedicationDto?>,
    private val medications: MutableState<List<MedicationDto>>,
    private val todayYmd: String,
    private val intakes: MutableState<List<IntakeDto>>,
    private val expandedCalendarMedId: MutableState<String?>,
    private val showAddSheet: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
        /**
         * Items are emitted in a fixed order: summary, tab picker, date filters (Calendar only),
         * error (only while set), stats, the selected tab's section, then the add button. Keys
         * must be unique across the whole list because Compose rejects duplicates, so each section
         * prefixes its medication and intake ids.
         */
        override fun invoke(lazyColumn: LazyListScope) {
            lazyColumn.item(key = "summary") {
                SummaryItem(range, currentlyTaking, selectedTab, selectedFilter)
            }

            lazyColumn.item(key = "tab_picker") { TabPickerItem(selectedTab) }

            // The date filter row appears only on the Calendar tab.
            if (selectedTab.value == MedicationsLogsTab.Calendar) {
                lazyColumn.item(key = "date_filters") {
                    DateFiltersItem(
                        selectedFilter = selectedFilter,
                        customFrom = customFrom,
                        customTo = customTo,
                        context = context,
                    )
                }
            }

            // ErrorItem receives the state itself rather than the text, and this row is left out
            // whenever the state is null.
            if (errorMessage.value != null) {
                lazyColumn.item(key = "error") { ErrorItem(errorMessage) }
            }

            lazyColumn.item(key = "stats") { StatsItem(stats) }

            when (selectedTab.value) {
                MedicationsLogsTab.Taking -> {
                    // The empty message covers only currentlyTaking. The taken-today rows below
                    // are added independently, so the empty message and those rows can show at the
                    // same time.
                    if (currentlyTaking.isEmpty()) {
                        lazyColumn.item(key = "taking_empty") {
                            TakingEmptyItemContent()
                        }
                    } else {
                        lazyColumn.items(
                            items = currentlyTaking,
                            key = { med -> "taking_${med.id}" },
                        ) { med ->
                            TakingItem(
                                medication = med,
                                todayIntakes = todayIntakes,
                                markingKey = markingKey,
                                markParams = markParams,
                                editingRecord = editingRecord,
                                stopConfirmMed = stopConfirmMed,
                            )
                        }
                    }

                    // The header and its rows are added together, so the header never appears
                    // without rows.
                    if (takenTodayRows.isNotEmpty()) {
                        lazyColumn.item(key = "taken_today_header") {
                            TakenTodayHeaderItemContent()
                        }
                        lazyColumn.items(
                            items = takenTodayRows,
                            key = { intake -> "taken_today_${intake.id}" },
                        ) { intake ->
                            TakenTodayItem(
                                intake = intake,
                                medications = medications,
                            )
                        }
                    }
                }
                MedicationsLogsTab.All -> {
                    if (currentlyTaking.isNotEmpty()) {
                        lazyColumn.item(key = "all_taking_header") {
                            AllTakingHeaderItemContent()
                        }
                        lazyColumn.items(
                            items = currentlyTaking,
                            key = { med -> "all_taking_${med.id}" },
                        ) { med ->
                            AllItem(
                                medication = med,
                                editingRecord = editingRecord,
                                stopConfirmMed = stopConfirmMed,
                            )
                        }
                    }

                    // A medication present in both currentlyTaking and pastAndOther still gets two
                    // distinct keys through the all_taking_ and all_past_ prefixes.
                    if (pastAndOther.isNotEmpty()) {
                        lazyColumn.item(key = "all_past_header") {
                            AllPastHeaderItemContent()
                        }
                        lazyColumn.items(
                            items = pastAndOther,
                            key = { med -> "all_past_${med.id}" },
                        ) { med ->
                            PastItem(
                                medication = med,
                                todayYmd = todayYmd,
                                editingRecord = editingRecord,
                                stopConfirmMed = stopConfirmMed,
                            )
                        }
                    }

                    // This empty message depends on the full medications list, not on the two
                    // section lists above.
                    if (medications.value.isEmpty()) {
                        lazyColumn.item(key = "all_empty") {
                            AllEmptyItemContent()
                        }
                    }
                }
                MedicationsLogsTab.Calendar -> {
                    if (medications.value.isEmpty()) {
                        lazyColumn.item(key = "calendar_empty") {
                            CalendarEmptyItemContent()
                        }
                    } else {
                        lazyColumn.item(key = "calendar_header") {
                            CalendarHeaderItemContent()
                        }

                        // This list is re-sorted on every build. sortedBy is stable, so
                        // medications with equal names keep their order from medications.value.
                        // Keys use the id, so per-item state follows each medication when the sort
                        // order shifts.
                        val sortedMeds = medications.value.sortedBy { it.name }
                        lazyColumn.items(
                            items = sortedMeds,
                            key = { med -> "calendar_${med.id}" },
                        ) { med ->
                            CalendarItem(
                                medication = med,
                                range = range,
                                intakes = intakes,
                                expandedCalendarMedId = expandedCalendarMedId,
                            )
                        }

                        // This header is shown whenever medications exist, even with no doses in
                        // the period. The placeholder below then fills the section.
                        lazyColumn.item(key = "period_doses_header") {
                            PeriodDosesHeaderItemContent()
                        }
                        if (periodTakenIntakes.isEmpty()) {
                            lazyColumn.item(key = "period_doses_empty") {
                                PeriodDosesEmptyItemContent()
                            }
                        } else {
                            lazyColumn.items(
                                items = periodTakenIntakes,
                                key = { intake -> "period_dose_${intake.id}" },
                            ) { intake ->
                                PeriodDosesItem(
                                    intake = intake,
                                    medications = medications,
                                )
                            }
                        }
                    }
                }
            }

            // The add button is added last in every tab, after any empty placeholder.
            lazyColumn.item(key = "add_button") { AddButtonItem(showAddSheet) }
        }
    }

@Composable
private fun TakingEmptyItemContent() {
        Text(
            text = "Nothing to take",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
}

@Composable
private fun TakenTodayHeaderItemContent() {
        SectionHeader(title = "Taken today")
}

@Composable
private fun AllTakingHeaderItemContent() {
        SectionHeader(title = "Currently taking")
}

@Composable
private fun AllPastHeaderItemContent() {
        SectionHeader(title = "Stopped")
}

/**
 * This uses the same text as the Calendar empty message and appears only when medications.value is
 * empty.
 */
@Composable
private fun AllEmptyItemContent() {
        Text(
            text = "No data in this period.",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
}

@Composable
private fun CalendarEmptyItemContent() {
        Text(
            text = "No data in this period.",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
}

@Composable
private fun CalendarHeaderItemContent() {
        SectionHeader(title = "Calendar")
}

@Composable
private fun PeriodDosesHeaderItemContent() {
        SectionHeader(title = "Doses in this period")
}

/**
 * This uses 0.45 alpha and 13sp, slightly fainter and smaller than the other empty messages.
 */
@Composable
private fun PeriodDosesEmptyItemContent() {
        Text(
            text = "No doses recorded in this period.",
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
}
