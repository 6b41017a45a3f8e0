/*
 * Pieces of the add-medication form: the suggestions and time presets it offers, its chips and
 * text field, its date and time pickers, and the day helpers its save action uses.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale

private val MedFormChip = Color(0xFFEEF2F8)

internal val AddMedicationNameSuggestions = listOf(
    "Metformin", "Glimepiride", "Sitagliptin", "Insulin glargine", "Atorvastatin", "Amlodipine",
)

/** The same phrases that mealTimingLabel reads back from the notes. */
internal val AddMedicationNotesSuggestions = listOf("Before food", "After food", "With food")

internal val AddMedicationTimePresets = listOf(
    MedicationTimePreset(listOf("09:00"), R.string.meds_preset_once),
    MedicationTimePreset(listOf("09:00", "21:00"), R.string.meds_preset_twice),
    MedicationTimePreset(listOf("08:00", "14:00", "20:00"), R.string.meds_preset_3x),
    MedicationTimePreset(listOf("08:00", "20:00"), R.string.meds_preset_8_20),
)

@Composable
internal fun MedicationChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) AccentBlue else MedFormChip)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else Color(0xFF2C3340),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** A one-line text field with its hint as the label. */
@Composable
internal fun MedicationTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}

/** Tappable suggestions under a field; a tap hands the whole suggestion to onPick. */
@Composable
internal fun MedicationInputSuggestions(suggestions: List<String>, onPick: (String) -> Unit) {
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        suggestions.forEach { suggestion ->
            MedicationChoiceChip(suggestion, false) { onPick(suggestion) }
        }
    }
}

/** Opens a date picker on initialCal's day; the picked day comes back at local midnight. */
internal fun showMedicationDatePicker(
    context: Context,
    initialCal: Calendar,
    minDateMillis: Long? = null,
    onPicked: (Calendar) -> Unit,
) {
    val dialog = DatePickerDialog(
        context,
        { _, year, month, day ->
            onPicked(Calendar.getInstance().apply { set(year, month, day); stripCalendarTime() })
        },
        initialCal.get(Calendar.YEAR),
        initialCal.get(Calendar.MONTH),
        initialCal.get(Calendar.DAY_OF_MONTH),
    )
    minDateMillis?.let { dialog.datePicker.minDate = it }
    dialog.show()
}

/** Opens a time picker on an "HH:MM" value and hands back the picked time in the same form. */
internal fun showMedicationTimePickerForHhMm(context: Context, hhmm: String, onPicked: (String) -> Unit) {
    val parts = MedicationIntakeSupport.normalizeHhMm(hhmm).split(":")
    TimePickerDialog(
        context,
        { _, hour, minute -> onPicked(String.format(Locale.US, "%02d:%02d", hour, minute)) },
        parts.getOrNull(0)?.toIntOrNull() ?: 9,
        parts.getOrNull(1)?.toIntOrNull() ?: 0,
        false,
    ).show()
}

/** The calendar's own day as the API's "yyyy-MM-dd". */
internal fun Calendar.toYyyyMmDd(): String =
    String.format(Locale.US, "%04d-%02d-%02d", get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH))

/** Sets the time of day to midnight, keeping the day. */
internal fun Calendar.stripCalendarTime() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
