/*
 * Builds the rows of a medications log list from lists the caller has already prepared and from
 * shared mutable state. MedicationsLogsLazyColumnContent is a function object over LazyListScope,
 * so it can serve as a LazyColumn's content lambda. Each call emits a summary, a tab picker and
 * stats, then the sections chosen by the selected tab, and finally an add button. The mutable
 * states are shared with the row composables, which read and write them; for example, the add
 * button sets showAddSheet. Section headers and empty-state messages are small private composables
 * defined below the class.
 */
package com.zenladex.ddot

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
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
         * Every item gets an explicit key so Compose can keep each row's state attached to the
         * right entry. Keys must be unique across the whole list, because LazyColumn throws on a
         * duplicate key.
         */
        override fun invoke(lazyColumn: LazyListScope) {
            // The summary, tab picker and stats items at the top and the add button at the end are
            // emitted on every tab; only the sections between them depend on the tab.
            lazyColumn.item(key = "summary") {
                SummaryItem(range, currentlyTaking, selectedTab, selectedFilter)
            }

            // The helper object is built with its state and then called with this item's scope as
            // its argument, so it runs as the item's composable content.
            lazyColumn.item(key = "tab_picker") { MedicationsLogsTabItem(selectedTab)(this) }

            // Date filters appear only on the Calendar tab, which is also the only tab where
            // SummaryItem shows the selected period.
            if (selectedTab.value == MedicationsLogsTab.Calendar) {
                lazyColumn.item(key = "date_filters") {
                    MedicationsLogsDateFilterItem(
                        selectedFilter = selectedFilter,
                        customFrom = customFrom,
                        customTo = customTo,
                        context = context,
                    )(this)
                }
            }

            // The error row exists only while a message is set, so clearing errorMessage removes
            // it the next time these items are built.
            if (errorMessage.value != null) {
                lazyColumn.item(key = "error") { ErrorItem(errorMessage) }
            }

            lazyColumn.item(key = "stats") { MedicationsLogsStatsItem(stats)(this) }

            // Each branch emits one tab's sections in their on-screen order; a tab value not
            // listed here adds nothing between the stats and the add button.
            when (selectedTab.value) {
                MedicationsLogsTab.Taking -> {
                    // An empty list gets a placeholder row instead of an empty section.
                    if (currentlyTaking.isEmpty()) {
                        lazyColumn.item(key = "taking_empty") {
                            TakingEmptyItemContent()
                        }
                    } else {
                        // Keys carry a section prefix because the same medication can appear in
                        // more than one section, so id 42 becomes taking_42 here and all_taking_42
                        // on the All tab. The row helper gets the whole list plus index i, so it
                        // must receive the same list passed as items.
                        lazyColumn.itemsIndexed(
                            items = currentlyTaking,
                            key = { _, med -> "taking_${med.id}" },
                        ) { i, _ ->
                            MedLogsTakingItem(
                                items = currentlyTaking,
                                todayIntakes = todayIntakes,
                                markingKeyState = markingKey,
                                markParamsState = markParams,
                                editingRecordState = editingRecord,
                                stopConfirmMedState = stopConfirmMed,
                            )(this, i)
                        }
                    }

                    // The header is emitted only together with its rows, so it never appears above
                    // an empty section.
                    if (takenTodayRows.isNotEmpty()) {
                        lazyColumn.item(key = "taken_today_header") {
                            TakenTodayHeaderItemContent()
                        }
                        // medications is passed as the state holder rather than its current value,
                        // so the row reads whatever list the state holds when it composes.
                        lazyColumn.itemsIndexed(
                            items = takenTodayRows,
                            key = { _, intake -> "taken_today_${intake.id}" },
                        ) { i, _ ->
                            MedLogsTakenIntakeItem(
                                items = takenTodayRows,
                                medicationsDelegate = medications,
                            )(this, i)
                        }
                    }
                }
                MedicationsLogsTab.All -> {
                    // On the All tab an empty section is skipped entirely, header included,
                    // instead of showing a placeholder.
                    if (currentlyTaking.isNotEmpty()) {
                        lazyColumn.item(key = "all_taking_header") {
                            AllTakingHeaderItemContent()
                        }
                        lazyColumn.itemsIndexed(
                            items = currentlyTaking,
                            key = { _, med -> "all_taking_${med.id}" },
                        ) { i, _ ->
                            MedLogsAllMedicationItem(
                                items = currentlyTaking,
                                editingRecordDelegate = editingRecord,
                                stopConfirmMedDelegate = stopConfirmMed,
                            )(this, i)
                        }
                    }

                    if (pastAndOther.isNotEmpty()) {
                        lazyColumn.item(key = "all_past_header") {
                            AllPastHeaderItemContent()
                        }
                        lazyColumn.itemsIndexed(
                            items = pastAndOther,
                            key = { _, med -> "all_past_${med.id}" },
                        ) { i, _ ->
                            MedLogsActiveMedicationItem(
                                items = pastAndOther,
                                todayYmd = todayYmd,
                                editingRecordDelegate = editingRecord,
                                stopConfirmMedDelegate = stopConfirmMed,
                            )(this, i)
                        }
                    }

                    // This checks the full medications state, not the two section lists, so the
                    // placeholder appears only when medications itself is empty.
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

                        // A sorted copy is made on each invoke. sortedBy is stable, so medications
                        // with equal names keep their order from medications. The same sortedMeds
                        // list is passed as items and to the row helper, so index i refers to the
                        // same medication in both.
                        val sortedMeds = medications.value.sortedBy { it.name }
                        lazyColumn.itemsIndexed(
                            items = sortedMeds,
                            key = { _, med -> "calendar_${med.id}" },
                        ) { i, _ ->
                            MedLogsCalendarItem(
                                items = sortedMeds,
                                range = range,
                                intakesDelegate = intakes,
                                expandedCalendarMedIdDelegate = expandedCalendarMedId,
                            )(this, i)
                        }

                        // This header is emitted whenever medications exist. If the period has no
                        // doses, the placeholder below follows it.
                        lazyColumn.item(key = "period_doses_header") {
                            PeriodDosesHeaderItemContent()
                        }
                        if (periodTakenIntakes.isEmpty()) {
                            lazyColumn.item(key = "period_doses_empty") {
                                PeriodDosesEmptyItemContent()
                            }
                        } else {
                            lazyColumn.itemsIndexed(
                                items = periodTakenIntakes,
                                key = { _, intake -> "period_dose_${intake.id}" },
                            ) { i, _ ->
                                MedLogsIntakeItem(
                                    items = periodTakenIntakes,
                                    medicationsState = medications,
                                )(this, i)
                            }
                        }
                    }
                }
            }

            // The add button is emitted after every tab's content, so it always closes the list.
            lazyColumn.item(key = "add_button") { AddButtonItem(showAddSheet) }
        }
    }

/**
 * Placeholder rows use half-transparent white and the same 16 dp side padding as headers, so they
 * line up under them.
 */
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
 * This placeholder is slightly dimmer and smaller than the others: 0.45 alpha and 13 sp, against
 * 0.5 and 14 sp.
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

/** The page's header: how many medications are taken now and, on the Calendar tab, the period. */
@Composable
private fun SummaryItem(
    range: MedLogsDateRange,
    currentlyTaking: List<MedicationDto>,
    selectedTab: MutableState<MedicationsLogsTab>,
    selectedFilter: MutableState<MedicationsLogsTimeFilter>,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.meds_list_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // When currentlyTaking is empty, a separate resource is used instead of a count of zero.
        // Otherwise the list size is passed as the format argument.
        Text(
            if (currentlyTaking.isEmpty()) stringResource(R.string.meds_none_active) else stringResource(R.string.meds_currently_taking, currentlyTaking.size),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
        )
        // The start date is formatted with "d MMM", without a year, and only the end date carries
        // "yyyy", so the line reads as the filter's label, then day and month, a dash, and day,
        // month and year.
        if (selectedTab.value == MedicationsLogsTab.Calendar) {
            Text(
                "${selectedFilter.value.label} · ${AppDateTime.format(range.from, "d MMM")} – ${AppDateTime.format(range.to, "d MMM yyyy")}",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun ErrorItem(errorMessage: MutableState<String?>) {
    // orEmpty covers the case where errorMessage has been cleared by the time this item composes,
    // since the decision to emit the item was made on an earlier read.
    Text(
        text = errorMessage.value.orEmpty(),
        color = Color(0xFFFF6B6B),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

/**
 * Every section title goes through this one function, so all titles share one size, weight and
 * padding.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp),
    )
}

@Composable
private fun AddButtonItem(showAddSheet: MutableState<Boolean>) {
    // Modifier order matters here. The first padding is the outer margin, clip comes before
    // background so the fill gets rounded corners, and clickable sits inside the clip, so the
    // whole rounded area, including the inner padding added after it, opens the sheet.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF4F9DF7))
            .clickable { showAddSheet.value = true }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the text next to the icon already names the action.
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Text(stringResource(R.string.meds_add), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
