/*
 * Builds the bottom sheets for entering each kind of wellness log, and the shared frame they sit
 * in. Each public sheet remembers its own input states, seeded from a given record or from
 * defaults. It hands those states both to its form content and to a save action that it builds
 * with a WellnessSheetState receiver. The frame supplies the repository, the coroutine scope, the
 * log's date-time, the saving flag and the error message. It draws the header, the date-time row,
 * the form and any error, and it disables the save button while a save runs. Stool, urine, sleep
 * and recovery sheets pass their record on and switch to edit mode when one is given, while mood,
 * symptoms and menstrual sheets always pass isEdit false.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope

/**
 * Sheet colors shared by the frame and the date-time rows. SheetBlue also fills the save button,
 * dimmed to 45% alpha while the button is disabled.
 */
private val SheetBlue = Color(0xFF0A6BA3)
private val SheetInk = Color(0xFF333333)
private val SheetBorder = Color(0xFFE5E8EF)

// The wellness entry sheets. Each keeps its inputs in state holders that its form and save
// action share; a record given to a sheet fills the inputs, and where the log can be edited the
// save updates that record instead of creating one.

/** A Calendar at [iso] (an API timestamp), or now when it is missing or unparseable. */
private fun calendarAt(iso: String?): Calendar =
    Calendar.getInstance().apply { AppDateTime.parseApiUtc(iso)?.let { time = it } }

/** What every entry sheet's save action takes besides the sheet's own inputs. */
private class WellnessSheetState(
    val context: Context,
    val repository: HealthRepository,
    val scope: CoroutineScope,
    val recordedAt: MutableState<Calendar>,
    val isSaving: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
)

/**
 * An entry sheet: its [title] (left blank unless [showTitle]), the date-time row for the log taken
 * at [recordedAtIso] (now when null), [content], and the save button running [onSave].
 */
@Composable
private fun WellnessEntrySheet(
    title: Int,
    showTitle: Boolean,
    isEdit: Boolean,
    recordedAtIso: String?,
    onDismiss: () -> Unit,
    modifier: Modifier,
    onSave: WellnessSheetState.() -> () -> Unit,
    content: @Composable ColumnScope.(isSaving: MutableState<Boolean>) -> Unit,
) {
    val context = LocalContext.current
    /**
     * The repository is remembered per context, and each state holder is remembered once for the
     * sheet's time in composition. This wrapper is rebuilt on every recomposition but always
     * points at the same holders. The recordedAt holder has no key, so a later change to
     * recordedAtIso does not reset the date.
     */
    val sheet = WellnessSheetState(
        context,
        remember(context) { HealthRepository.get(context) },
        rememberCoroutineScope(),
        remember { mutableStateOf(calendarAt(recordedAtIso)) },
        remember { mutableStateOf(false) },
        remember { mutableStateOf<String?>(null) },
    )
    val recordedAt = sheet.recordedAt
    val isSaving = sheet.isSaving
    /**
     * verticalScroll comes before the padding, so the padding scrolls with the content instead of
     * staying fixed around it.
     */
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp),
    ) {
        // With showTitle false the header is still drawn, with an empty title, and its cancel
        // action always runs onDismiss.
        IosSheetHeader(if (showTitle) stringResource(title) else "", stringResource(R.string.wellness_cancel), onDismiss)
        Spacer(Modifier.height(18.dp))
        // The click handler is remembered without keys. The context and the holders it receives
        // are themselves stable, so it keeps reading and writing the live date and saving flag.
        WellnessDateTimeRow(
            label = stringResource(R.string.wellness_date_time),
            value = recordedAt.value,
            onClick = remember { EnterStoolWellnessSheetRecordedAtClick(context, isSaving, recordedAt) },
        )
        Spacer(Modifier.height(20.dp))
        // The content lambda receives only isSaving. The other input states reach the form through
        // the calling sheet's closure.
        content(isSaving)
        Spacer(Modifier.height(20.dp))
        // The error appears only while errorMessage is non-null, between the form and the button.
        // Nothing in this frame clears it.
        sheet.errorMessage.value?.let { message ->
            Text(message, modifier = Modifier.padding(bottom = 16.dp), color = Color(0xFFD13B2C), fontSize = 14.sp)
        }
        // onSave is called on every recomposition to build a fresh click handler from the sheet
        // state. While isSaving is true the button is disabled, which blocks a second tap during a
        // save.
        Button(
            onClick = sheet.onSave(),
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !isSaving.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SheetBlue, disabledContainerColor = SheetBlue.copy(alpha = 0.45f)),
        ) {
            // The label is chosen from the saving flag and isEdit together.
            Text(localizeWellnessSaveLabel(isSaving.value, isEdit), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A bordered row that is clickable across its whole width: the label on the left, the Calendar
 * formatted as day, short month, four-digit year and 12-hour time with AM/PM in US English, and a
 * calendar icon at the end. clickable comes before padding, so the padding is part of the tap
 * area.
 */
@Composable
private fun WellnessDateTimeRow(label: String, value: Calendar, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, SheetBorder, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = SheetInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // weight(1f) gives the value all the width left after the label and the icon, which pushes
        // the icon to the end.
        Text(
            AppDateTime.format(value.time, "d MMM yyyy, h:mm a", Locale.US),
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            color = SheetInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The icon has no content description because the label and value already carry the
        // meaning.
        Icon(Icons.Default.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp), tint = SheetBlue)
    }
}

/**
 * Urine sheet. Color, smell and urgency start as the record's tokens, or as empty strings, which
 * select no option. Frequency defaults to 1 and pain to 0. A given record switches on edit mode,
 * supplies its recorded time and is handed to the save action.
 */
@Composable
fun EnterUrineWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    visible: Boolean = true,
    modifier: Modifier = Modifier,
    record: WellnessRecord? = null,
) {
    // This returns before any remember call, so hiding the sheet drops its remembered inputs.
    // Showing it again starts them afresh from the record or the defaults.
    if (!visible) return
    val data = record?.data
    val color = remember { mutableStateOf(data?.color.orEmpty()) }
    val smell = remember { mutableStateOf(data?.smell.orEmpty()) }
    val urgency = remember { mutableStateOf(data?.urgency.orEmpty()) }
    // Only a null frequency takes the default of 1, so a stored 0 is kept. The slider allows 0 to
    // 20.
    val times = remember { mutableIntStateOf(data?.frequency ?: 1) }
    val painLevel = remember { mutableIntStateOf(data?.painLevel ?: 0) }
    // The positional arguments are the title id, showTitle (always true here), isEdit, the
    // record's time, onDismiss and modifier. Because onSave runs with WellnessSheetState as
    // receiver, scope, context, errorMessage, isSaving, repository and recordedAt all come from
    // that receiver.
    WellnessEntrySheet(
        if (record == null) R.string.wellness_urine_sheet_title else R.string.wellness_urine_sheet_edit,
        true, record != null, record?.recordedAt, onDismiss, modifier,
        onSave = {
            UrineWellnessSheetSaveAction(
                scope, context, color, smell, times, errorMessage, isSaving, record, repository, urgency,
                recordedAt, painLevel, onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        UrineWellnessFormFields(color, isSaving, smell, urgency, times, painLevel)
    }
}

/**
 * Stool sheet. It has the same shape as the urine sheet but adds consistency, notes and a
 * timezone, and it has no visible flag, so it is always drawn. The timezone goes to both the form
 * and the save action.
 */
@Composable
fun EnterStoolWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
    editingRecord: WellnessRecord? = null,
) {
    val data = editingRecord?.data
    val consistency = remember { mutableStateOf(data?.consistency.orEmpty()) }
    val color = remember { mutableStateOf(data?.color.orEmpty()) }
    val urgency = remember { mutableStateOf(data?.urgency.orEmpty()) }
    val painLevel = remember { mutableIntStateOf(data?.painLevel ?: 0) }
    val notes = remember { mutableStateOf(data?.notes.orEmpty()) }
    // A new log takes the device's default zone id as it was at first composition. The remember
    // has no key, so a zone change while the sheet is open does not update it.
    val timezone = remember { mutableStateOf(editingRecord?.timezone ?: TimeZone.getDefault().id) }
    WellnessEntrySheet(
        if (editingRecord == null) R.string.wellness_bowel_sheet_title else R.string.wellness_bowel_sheet_edit,
        showHeaderTitle, editingRecord != null, editingRecord?.recordedAt, onDismiss, modifier,
        onSave = {
            StoolWellnessSaveAction(
                scope, context, consistency, color, urgency, errorMessage, isSaving, editingRecord, repository,
                painLevel, notes, timezone, recordedAt, onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        EnterStoolWellnessSheetFormContent(consistency, isSaving, color, painLevel, urgency, notes, timezone)
    }
}

/** Mood logs can't be edited: a given record only fills the form, and saving adds a new log. */
@Composable
fun EnterMoodWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
    prefillRecord: WellnessRecord? = null,
) {
    val data = prefillRecord?.data
    val mood = remember { mutableStateOf(data?.mood.orEmpty()) }
    val cravings = remember { mutableStateOf(data?.cravings.orEmpty()) }
    // Stress and energy start mid-scale at 5 on the 1 to 10 sliders.
    val stressLevel = remember { mutableIntStateOf(data?.stressLevel ?: 5) }
    val energyLevel = remember { mutableIntStateOf(data?.energyLevel ?: 5) }
    // No recorded time is passed, so the date starts at now even when a prefill record is given.
    WellnessEntrySheet(
        R.string.wellness_mood_sheet_title, showHeaderTitle, false, null, onDismiss, modifier,
        onSave = {
            SaveMoodClick(
                scope, context, mood, cravings, errorMessage, isSaving, repository, stressLevel, energyLevel,
                recordedAt, onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        MoodSliderSection(mood, isSaving, stressLevel, energyLevel)(this)
        Spacer(Modifier.height(20.dp))
        // As with the mood sliders above, the call returns a value that is then invoked with this
        // ColumnScope. Neither value is remembered, so a new one is built on each recomposition.
        CravingsSection(cravings, isSaving)(this)
    }
}

/**
 * Sleep sheet. Besides the frame's own date-time row, it draws bed and wake rows, each with its
 * own picker action on its own Calendar holder.
 */
@Composable
fun EnterSleepWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
    editingRecord: WellnessRecord? = null,
) {
    // The context is read here because the bed and wake picker actions are built in the content
    // lambda, which has no WellnessSheetState receiver.
    val context = LocalContext.current
    val data = editingRecord?.data
    // A new log starts from last night: 11 pm yesterday to 7 am today.
    val sleepTime = remember {
        // A stored sleep time that fails to parse goes through calendarAt and becomes now, not 11
        // pm. The default sets only the hour and minute, so opening at 10:15:42 gives 23:00:42
        // yesterday.
        mutableStateOf(
            data?.sleepTime?.let(::calendarAt) ?: Calendar.getInstance().apply {
                // Adding -1 to DAY_OF_YEAR carries into month and year, so on the first of a month
                // the default lands on the last day of the previous month.
                add(Calendar.DAY_OF_YEAR, -1)
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 0)
            },
        )
    }
    // A new wake time is 7:00 on today's date whatever the current hour, with seconds kept from
    // now.
    val wakeTime = remember {
        mutableStateOf(
            data?.wakeTime?.let(::calendarAt) ?: Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 7)
                set(Calendar.MINUTE, 0)
            },
        )
    }
    val sleepQuality = remember { mutableIntStateOf(data?.sleepQuality ?: 7) }
    val nightAwakenings = remember { mutableIntStateOf(data?.nightAwakenings ?: 0) }
    WellnessEntrySheet(
        if (editingRecord == null) R.string.wellness_sleep_sheet_title else R.string.wellness_sleep_sheet_edit,
        showHeaderTitle, editingRecord != null, editingRecord?.recordedAt, onDismiss, modifier,
        onSave = {
            SaveSleepWellnessAction(
                scope, context, wakeTime, sleepTime, errorMessage, isSaving, editingRecord, repository, recordedAt,
                sleepQuality, nightAwakenings, onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        WellnessDateTimeRow(
            stringResource(R.string.wellness_sleep_bed),
            sleepTime.value,
            remember { SleepTimeFieldAction(context, isSaving, sleepTime) },
        )
        Spacer(Modifier.height(12.dp))
        WellnessDateTimeRow(
            stringResource(R.string.wellness_sleep_wake),
            wakeTime.value,
            remember { SleepTimeFieldAction(context, isSaving, wakeTime) },
        )
        Spacer(Modifier.height(20.dp))
        // The form object is remembered without keys and then invoked. The holders it keeps are
        // themselves remembered, so they stay the live ones.
        with(remember { SleepWellnessFormContent(sleepQuality, isSaving, nightAwakenings) }) { invoke() }
    }
}

/** Symptom logs can't be edited: a given record only fills the form, and saving adds a new log. */
@Composable
fun EnterSymptomsWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
    prefillRecord: WellnessRecord? = null,
) {
    val data = prefillRecord?.data
    // Headache and fatigue default to false and severity to 0. Like the mood sheet, this sheet is
    // never in edit mode and starts at now.
    val headache = remember { mutableStateOf(data?.headache ?: false) }
    val fatigue = remember { mutableStateOf(data?.fatigue ?: false) }
    val symptomSeverity = remember { mutableIntStateOf(data?.symptomSeverity ?: 0) }
    WellnessEntrySheet(
        R.string.wellness_symptoms_sheet_title, showHeaderTitle, false, null, onDismiss, modifier,
        onSave = {
            SaveSymptomsWellness(
                scope, context, symptomSeverity, errorMessage, isSaving, repository, headache, fatigue, recordedAt,
                onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        remember { SymptomsColumnContent(headache, isSaving, fatigue, symptomSeverity) }(this)
    }
}

/**
 * Menstrual sheet. It takes no record, so its inputs always start empty: period not started, no
 * flow chosen, pain 0. It never runs in edit mode.
 */
@Composable
fun EnterMenstrualWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val periodStarted = remember { mutableStateOf(false) }
    val flow = remember { mutableStateOf("") }
    val painLevel = remember { mutableIntStateOf(0) }
    WellnessEntrySheet(
        R.string.wellness_menstrual_sheet_title, showHeaderTitle, false, null, onDismiss, modifier,
        onSave = {
            SaveMenstrualWellnessAction(
                scope, context, flow, painLevel, errorMessage, isSaving, repository, periodStarted, recordedAt,
                onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        MenstrualWellnessFormContent(periodStarted, flow, painLevel, isSaving)
    }
}

/**
 * Recovery sheet. The defaults of 8 work hours, 6 sitting hours, exhaustion 5 and 2.0 litres apply
 * field by field, only where the record's value is null.
 */
@Composable
fun EnterRecoveryWellnessSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    showHeaderTitle: Boolean = true,
    modifier: Modifier = Modifier,
    editingRecord: WellnessRecord? = null,
) {
    val data = editingRecord?.data
    val workHours = remember { mutableIntStateOf(data?.workHours ?: 8) }
    val sittingHours = remember { mutableIntStateOf(data?.sittingHours ?: 6) }
    val mentalExhaustion = remember { mutableIntStateOf(data?.mentalExhaustion ?: 5) }
    // Water is held as a Double rather than an int state because its slider moves in half-litre
    // steps.
    val waterLiters = remember { mutableStateOf(data?.waterIntakeLiters ?: 2.0) }
    // Unlike the other forms, this one receives isSaving.value as a plain Boolean. Reading it here
    // makes the content recompose whenever saving starts or stops.
    WellnessEntrySheet(
        if (editingRecord == null) R.string.wellness_recovery_sheet_title else R.string.wellness_recovery_sheet_edit,
        showHeaderTitle, editingRecord != null, editingRecord?.recordedAt, onDismiss, modifier,
        onSave = {
            RecoveryWellnessSaveClick(
                scope, context, workHours, sittingHours, mentalExhaustion, waterLiters, errorMessage, isSaving,
                editingRecord, repository, recordedAt, onSaved, onDismiss,
            )
        },
    ) { isSaving ->
        WellnessFormColumnContent(workHours, sittingHours, mentalExhaustion, waterLiters, isSaving.value)
    }
}
