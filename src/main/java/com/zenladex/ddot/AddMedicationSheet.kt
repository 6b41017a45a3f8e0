/*
 * The add/edit medication form (the AddMedication route and the Medications screen's sheet): name
 * with suggestions, form, strength and dosage, the reminder times with presets, start and end
 * dates, who prescribed it and notes. MedicationSaveAction checks and saves it; creating a
 * medication also generates its intakes (HealthRepository.createMedication).
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.MedicationDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Ink and muted colours for the form's labels and the cancel button.
 */
private val MedFormInk = Color(0xFF1A1C24)
private val MedFormMuted = Color(0xFF737A8A)

/** The forms the API takes, in the order the chips show them. */
private val MedicationFormOptions = listOf("TABLET", "CAPSULE", "LIQUID", "INJECTION").map(::MedicationFormOption)

/** The AddMedication route: the form on its own page, which closes once saved. */
@Composable
fun AddMedicationScreen(navController: NavHostController) {
    // White scaffold with a back bar. The form fills the space below the bar.
    Scaffold(
        topBar = {
            DetailScreenTopAppBar(
                title = stringResource(R.string.add_item_medication_title),
                onBack = { navController.popBackStack() },
            )
        },
        containerColor = Color.White,
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            // A null record puts the form in add mode. onSaved is a stateless no-op, remembered so
            // the same instance is kept across recompositions. onDone pops the route for both save
            // and cancel.
            AddMedicationSheet(
                existingRecord = null,
                onSaved = remember { AddMedicationSavedNoOp() },
                onDone = { navController.popBackStack() },
            )
        }
    }
}

/**
 * The form. A null existingRecord adds a medication, otherwise that one is edited. onSaved runs
 * after a save, then onDone, which also serves the cancel button.
 */
@Composable
internal fun AddMedicationSheet(
    existingRecord: MedicationDto?,
    onSaved: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // The repository is fetched again only if the context changes.
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(existingRecord?.name.orEmpty()) }
    // A new medication starts with the first form option, "TABLET".
    val formApi = remember { mutableStateOf(existingRecord?.form ?: MedicationFormOptions.first().apiValue) }
    val strength = remember { mutableStateOf(existingRecord?.strength.orEmpty()) }
    val dosage = remember { mutableStateOf(existingRecord?.dosage.orEmpty()) }
    // Prefilled from the record through MedicationIntakeSupport.medicationFrequencyTimes, or a
    // single "09:00" slot for a new medication. Because it is a snapshot list, adding or removing
    // slots recomposes the form.
    val timeSlots = remember {
        mutableStateListOf<String>().apply {
            addAll(existingRecord?.let { MedicationIntakeSupport.medicationFrequencyTimes(it) } ?: listOf("09:00"))
        }
    }
    // A missing or unreadable start date falls back to the current moment, time of day included. A
    // missing end date stays null.
    val startCal = remember { mutableStateOf(ymdToCalendar(existingRecord?.startDate) ?: Calendar.getInstance()) }
    val endCal = remember { mutableStateOf(ymdToCalendar(existingRecord?.endDate)) }
    // The nullable-receiver equals yields false for a new record or a null value, so the form
    // opens on "self". Both "doctor" and "DOCTOR" count as a doctor prescription.
    val doctorPrescribed = remember { mutableStateOf(existingRecord?.prescribedBy.equals("DOCTOR", ignoreCase = true)) }
    val doctorName = remember { mutableStateOf(existingRecord?.doctorName.orEmpty()) }
    val notes = remember { mutableStateOf(existingRecord?.notes.orEmpty()) }
    // Kept from the record, or "ACTIVE" for a new one. No control here changes it; it is only
    // passed on to the save action.
    val statusApi = remember { mutableStateOf(existingRecord?.status ?: "ACTIVE") }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The end date picker cannot go before the start day.
    val startDateMinForEnd = (startCal.value.clone() as Calendar).apply { stripCalendarTime() }.timeInMillis

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(
            stringResource(if (existingRecord == null) R.string.meds_add else R.string.meds_edit),
            color = MedFormInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        MedicationFormLabel(stringResource(R.string.meds_name))
        AddMedicationNameFields(name)
        MedicationFormLabel(stringResource(R.string.meds_form))
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip whose apiValue equals formApi is highlighted. Each click handler is
            // remembered per option, so it is not rebuilt on every recomposition.
            MedicationFormOptions.forEach { option ->
                MedicationChoiceChip(
                    label = localizeMedicationFormLabel(option.apiValue),
                    selected = formApi.value == option.apiValue,
                    onClick = remember(option) { MedicationFormSelect(option, formApi) },
                )
            }
        }
        MedicationFormLabel(stringResource(R.string.meds_strength))
        MedicationTextField(stringResource(R.string.meds_strength_placeholder), strength.value, { strength.value = it })
        MedicationFormLabel(stringResource(R.string.meds_dosage))
        MedicationTextField(stringResource(R.string.meds_dosage_placeholder), dosage.value, { dosage.value = it })
        MedicationFormLabel(stringResource(R.string.meds_frequency))
        AddMedicationSheetColumnContent(timeSlots, context)
        MedicationFormLabel(stringResource(R.string.meds_start_date))
        // StartDateFormContent returns content that is invoked here with this column's scope.
        StartDateFormContent(context, startCal)(this)
        MedicationFormLabel(stringResource(R.string.meds_end_date))
        // Receives both the start calendar and the start day's midnight in milliseconds, which
        // bounds the end date picker.
        EndDateSection(endCal, context, startDateMinForEnd, startCal, Modifier)(this)
        MedicationFormLabel(stringResource(R.string.meds_prescribed_by))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MedicationChoiceChip(stringResource(R.string.meds_self), !doctorPrescribed.value) { doctorPrescribed.value = false }
            MedicationChoiceChip(stringResource(R.string.meds_doctor), doctorPrescribed.value) { doctorPrescribed.value = true }
        }
        // The doctor name field appears only for a doctor prescription. Its text stays in state
        // when the user switches back to self.
        if (doctorPrescribed.value) {
            Spacer(Modifier.height(8.dp))
            MedicationTextField(stringResource(R.string.meds_doctor_name), doctorName.value, { doctorName.value = it })
        }
        MedicationFormLabel(stringResource(R.string.meds_notes))
        AddMedicationNotesFields(notes)
        // A non-null error message is shown in red above the save button.
        errorMessage.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFD13B2C), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(20.dp))
        // Remembered without keys, so the action is built once. It holds the state holders and can
        // read their values at tap time, but existingRecord, onSaved and onDone are the ones from
        // the first composition.
        Button(
            onClick = remember {
                MedicationSaveAction(
                    scope, isSaving, errorMessage, context, timeSlots, existingRecord, repository, name, formApi,
                    strength, dosage, startCal, endCal, doctorPrescribed, doctorName, notes, statusApi, onSaved, onDone,
                )
            },
            enabled = !isSaving.value,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AccentBlue),
        ) {
            // While a save runs, the label reads "saving" and the button is disabled, which blocks
            // a second tap. Otherwise the label depends on add versus edit mode.
            Text(
                stringResource(
                    when {
                        isSaving.value -> R.string.meds_saving
                        existingRecord == null -> R.string.meds_save
                        else -> R.string.meds_save_changes
                    },
                ),
                fontWeight = FontWeight.Bold,
            )
        }
        // Cancel calls onDone directly, so onSaved does not run.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.meds_cancel), color = MedFormMuted)
        }
    }
}

/**
 * A section heading with 16dp of space above and 8dp below.
 */
@Composable
private fun MedicationFormLabel(text: String) {
    Spacer(Modifier.height(16.dp))
    Text(text, color = MedFormInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/** An API "yyyy-MM-dd" as that local day; null for a missing or unreadable date. */
private fun ymdToCalendar(ymd: String?): Calendar? {
    // Blank or null input returns null without parsing. SimpleDateFormat uses the device's default
    // time zone, so the result is that local day at midnight. A parse failure is caught by
    // runCatching and also gives null.
    val date = ymd?.takeIf { it.isNotBlank() }?.let {
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it) }.getOrNull()
    } ?: return null
    return Calendar.getInstance().apply { time = date }
}
