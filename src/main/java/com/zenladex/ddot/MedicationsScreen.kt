/*
 * The Medications route: the user's medications with today's doses (Taking), all of them (All) and
 * a calendar of the doses over a period (Calendar), with stats and adherence. A dose is marked
 * taken through a confirmation dialog, a medication is edited in the add sheet or stopped after a
 * confirmation; each change bumps refreshKey, which reloads the lists.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto
import com.zenladex.ddot.api.toDisplayMessage
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationsScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember keyed on context reuses the HealthRepository.get result across recompositions and
    // only fetches it again if the context changes.
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val medications = remember { mutableStateOf<List<MedicationDto>>(emptyList()) }
    // The doses of the selected period (Calendar tab, stats) and of today's UTC day (Taking tab).
    val intakes = remember { mutableStateOf<List<IntakeDto>>(emptyList()) }
    val todayIntakes = remember { mutableStateOf<List<IntakeDto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val selectedTab = remember { mutableStateOf(MedicationsLogsTab.Taking) }
    val selectedFilter = remember { mutableStateOf(MedicationsLogsTimeFilter.Days14) }
    // customFrom starts 13 days before now and customTo is now, so switching to Custom first shows
    // the same 14 days as Days14.
    val customFrom = remember { mutableStateOf(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -13) }.time) }
    val customTo = remember { mutableStateOf(Date()) }
    val markingKey = remember { mutableStateOf<String?>(null) }
    // While non-null, markParams keeps the mark-taken dialog below on screen; the lazy column
    // content receives it to open that dialog.
    val markParams = remember { mutableStateOf<MedicationMarkSlotParams?>(null) }
    val markSubmitting = remember { mutableStateOf(false) }
    val editingRecord = remember { mutableStateOf<MedicationDto?>(null) }
    val stopConfirmMed = remember { mutableStateOf<MedicationDto?>(null) }
    val stopSubmitting = remember { mutableStateOf(false) }
    val expandedCalendarMedId = remember { mutableStateOf<String?>(null) }
    val showAddSheet = remember { mutableStateOf(false) }
    // range is also keyed on refreshKey because medLogsDateRange reads the current time, so a
    // reload after any change also moves Days14 or Days30 forward if the day has rolled over.
    val range = remember(selectedFilter.value, customFrom.value, customTo.value, refreshKey.intValue) {
        medLogsDateRange(selectedFilter.value, customFrom.value, customTo.value)
    }

    // A change to refreshKey or range restarts this effect and cancels a load still in flight. The
    // three calls run in order; if one throws, the later ones are skipped, earlier assignments
    // stay and the other lists keep their previous values.
    LaunchedEffect(refreshKey.intValue, range) {
        isLoading.value = true
        errorMessage.value = null
        runCatching {
            medications.value = repository.listAllMedications()
            todayIntakes.value = repository.listTodayIntakesUtc()
            intakes.value = repository.listIntakesInRange(range.from, range.to)
        }.onFailure {
            // runCatching also catches cancellation, so it is rethrown here; otherwise a restarted
            // or left effect would show it as an error message.
            if (it is CancellationException) throw it
            errorMessage.value = it.toDisplayMessage()
        }
        // isLoading is cleared after success and after a reported failure, but not after
        // cancellation; a restarted effect sets it to true again anyway.
        isLoading.value = false
    }

    // The day is taken in UTC, matching the UTC day that listTodayIntakesUtc loads for the Taking
    // tab.
    val todayYmd = MedicationIntakeSupport.utcYmd()
    val sorted = medications.value.sortedWith(MedicationNameComparator())
    val currentlyTaking = sorted.filter { MedicationIntakeSupport.isActiveMedicationForCard(it, todayYmd) }
    // pastAndOther is the complement of currentlyTaking, so each medication lands in exactly one
    // of the two lists; membership uses MedicationDto's equals.
    val pastAndOther = sorted.filterNot { it in currentlyTaking }
    // The status is compared ignoring case, so "taken" and "TAKEN" both count as a taken dose.
    val takenTodayRows = todayIntakes.value.filter { it.status.equals("TAKEN", ignoreCase = true) }
    val periodTakenIntakes = intakes.value
        .filter { it.status.equals("TAKEN", ignoreCase = true) }
        .sortedByDescending { it.takenAt ?: it.scheduledAt }
    // Stats get every dose of today and of the period, not only the taken ones, so missed or
    // pending doses can be counted too.
    val stats = MedicationsLogStats.compute(currentlyTaking, todayIntakes.value, intakes.value)

    Scaffold(
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.meds_list_title),
                onBack = { navController.popBackStack() },
            )
        },
        containerColor = MedsPageSurface,
    ) { innerPadding ->
        // The spinner shows only on the first load; later reloads keep the list in place.
        if (isLoading.value && medications.value.isEmpty() && errorMessage.value == null) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        } else {
            // The states are passed as MutableState objects so the list content can switch tabs
            // and filters and open the dialogs and sheet by writing to them directly.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(top = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = MedicationsLogsLazyColumnContent(
                    currentlyTaking, takenTodayRows, pastAndOther, periodTakenIntakes, range, selectedTab,
                    selectedFilter, customFrom, customTo, context, errorMessage, stats, todayIntakes.value,
                    markingKey, markParams, editingRecord, stopConfirmMed, medications, todayYmd, intakes,
                    expandedCalendarMedId, showAddSheet,
                ),
            )
        }
    }

    // Tapping outside or pressing back does nothing while a submission runs; the Cancel button
    // still clears markParams at any time.
    markParams.value?.let { params ->
        AlertDialog(
            onDismissRequest = { if (!markSubmitting.value) markParams.value = null },
            title = { Text(stringResource(R.string.meds_mark_title)) },
            text = { Text("${params.medicationName}\n${stringResource(R.string.meds_mark_time)}: ${params.slotLabel}") },
            confirmButton = {
                TextButton(
                    enabled = !markSubmitting.value,
                    onClick = {
                        scope.launch {
                            // The click time is passed as a Date, together with the states the
                            // call updates: submitting, markingKey, error, dialog and refreshKey.
                            markMedicationSlot(params, markSubmitting, markingKey, repository, Date(), errorMessage, markParams, refreshKey)
                        }
                    },
                ) { Text(stringResource(R.string.meds_mark_taken)) }
            },
            dismissButton = {
                TextButton(onClick = { markParams.value = null }) { Text(stringResource(R.string.meds_cancel)) }
            },
        )
    }

    // The confirm action is remembered per medication, so the same StopMedicationAction instance
    // is reused while this medication's dialog stays open.
    stopConfirmMed.value?.let { med ->
        AlertDialog(
            onDismissRequest = { if (!stopSubmitting.value) stopConfirmMed.value = null },
            title = { Text(med.name) },
            text = { Text(stringResource(R.string.meds_stop_confirm)) },
            confirmButton = {
                TextButton(
                    enabled = !stopSubmitting.value,
                    onClick = remember(med) { StopMedicationAction(scope, stopSubmitting, repository, med, errorMessage, refreshKey, stopConfirmMed) },
                ) { Text(stringResource(R.string.meds_stop)) }
            },
            dismissButton = {
                TextButton(onClick = { stopConfirmMed.value = null }) { Text(stringResource(R.string.meds_cancel)) }
            },
        )
    }

    // One sheet adds (showAddSheet) or edits (editingRecord); it leaves composition when closed,
    // so every opening starts from the record given.
    if (showAddSheet.value || editingRecord.value != null) {
        // skipPartiallyExpanded makes the sheet open fully, with no half-height stop.
        ModalBottomSheet(
            onDismissRequest = {
                showAddSheet.value = false
                editingRecord.value = null
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White,
        ) {
            // onSaved bumps refreshKey, which reloads the lists and recomputes range. onDone
            // clears both flags, just as dismissing the sheet does.
            AddMedicationSheet(
                existingRecord = editingRecord.value,
                onSaved = { refreshKey.intValue++ },
                onDone = {
                    showAddSheet.value = false
                    editingRecord.value = null
                },
            )
        }
    }
}

/** The filter's days: the last 14 or 30 including today, or the custom days, up to their end. */
private fun medLogsDateRange(filter: MedicationsLogsTimeFilter, customFrom: Date, customTo: Date): MedLogsDateRange {
    // day() works in the device's default time zone. It stripCalendarTimes the date, then moves it
    // by plusDays calendar days, so month and year boundaries roll over correctly.
    fun day(date: Date, plusDays: Int) = Calendar.getInstance().apply {
        time = date
        stripCalendarTime()
        add(Calendar.DAY_OF_YEAR, plusDays)
    }.time
    val now = Date()
    return when (filter) {
        // The range ends one millisecond before the start of tomorrow. For example, if today is
        // day 20 of a month, it runs from the start of day 7 to the last millisecond of day 20,
        // which is 14 days including today.
        MedicationsLogsTimeFilter.Days14 -> MedLogsDateRange(day(now, -13), Date(day(now, 1).time - 1))
        MedicationsLogsTimeFilter.Days30 -> MedLogsDateRange(day(now, -29), Date(day(now, 1).time - 1))
        // customTo's whole day is included. Nothing here checks that customFrom is on or before
        // customTo.
        MedicationsLogsTimeFilter.Custom -> MedLogsDateRange(day(customFrom, 0), Date(day(customTo, 1).time - 1))
    }
}
