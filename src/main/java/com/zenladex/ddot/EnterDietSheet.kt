/*
 * Collects a meal log, or edits an existing one, as a meal type, a list of food items, a time and
 * notes. All of these are held in state created by EnterDietSheet. An existing record is copied
 * into that state once per record id, with its numbers turned into text by toCleanNumber. Saving
 * is delegated to saveDietAction, which receives every state holder together with existingRecord.
 * DietItemEditor edits one item in place by assigning its fields.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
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
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.DietLogRecord
import java.util.Calendar

/**
 * Tint shared by the plus icon and the label of TextButtonRow.
 */
private val DietAddBlue = Color(0xFF0A6BA3)

/** The meals of the picker, by the English keys that createDiet uppercases for the API. */
private val DietMealOptions = listOf("Breakfast", "Lunch", "Dinner", "Snack")

@Composable
fun EnterDietScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    EnterDietSheet(onDismiss = { navController.popBackStack() }, onSaved = EmptyDietSheetAction, modifier = modifier)
}

/**
 * Records a meal of one or more food items, or edits existingRecord. Rows with a blank name are
 * left out when saving, and a meal needs at least one named item.
 */
@Composable
fun EnterDietSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    embeddedInModal: Boolean = false,
    modifier: Modifier = Modifier,
    existingRecord: DietLogRecord? = null,
) {
    val context = LocalContext.current
    val repository = remember(context) { HealthRepository.get(context) }
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Defaults to the first option; the value is one of the English keys, not a translated label.
    val selectedMeal = remember { mutableStateOf(DietMealOptions.first()) }
    // Begins with one blank item row so a new meal has a row to fill in.
    val items = remember { mutableStateListOf(DietItemUi()) }
    val notes = remember { mutableStateOf("") }
    val selectedTime = remember { mutableStateOf(Calendar.getInstance()) }

    // Keyed on the record id, so the fields are filled once per record and typing is not
    // overwritten on recomposition; a null record leaves the defaults.
    LaunchedEffect(existingRecord?.id) {
        val record = existingRecord ?: return@LaunchedEffect
        // Chip selection compares strings for equality, so this formatted value has to equal one
        // of DietMealOptions for any chip to appear selected.
        selectedMeal.value = MealImpactPresentation.formattedMealType(record.mealType)
        // A record with no items keeps the single blank default row instead of leaving the list
        // empty.
        if (record.items.isNotEmpty()) {
            items.clear()
            record.items.forEach { item ->
                items.add(DietItemUi().apply {
                    name = item.name
                    // A whole-number quantity loses its decimal point here, so 200.0 grams shows
                    // as "200".
                    qty = item.quantity.toCleanNumber()
                    calories = item.calories.toCleanNumber()
                })
            }
        }
        // Null notes become an empty field.
        notes.value = record.notes.orEmpty()
        AppDateTime.parseApiUtc(record.recordedAt)?.let { parsed ->
            selectedTime.value = Calendar.getInstance().apply { time = parsed }
        }
    }
    val onSave = saveDietAction(
        scope, items, isSaving, errorMessage, context, existingRecord, repository,
        selectedMeal, notes, selectedTime, onSaved, onDismiss,
    )
    val onMealSelected = remember { SelectedMealChange(selectedMeal) }

    LogEntrySheet(
        title = stringResource(R.string.add_item_diet_title),
        onCancel = onDismiss,
        isSaving = isSaving.value,
        errorMessage = errorMessage.value,
        onSave = onSave,
        embeddedInModal = embeddedInModal,
        modifier = modifier,
        isEditing = existingRecord != null,
    ) {
        // Options stay the English keys while localizeDietMealLabel supplies the shown text. The
        // fourth argument is !isSaving.value, so it turns false while a save runs, and a tap goes
        // through SelectedMealChange.
        LogChoiceChips(DietMealOptions, { localizeDietMealLabel(it) }, { it == selectedMeal.value }, !isSaving.value, onMealSelected)
        Spacer(Modifier.height(16.dp))
        EnterDietSheetItems(items)
        Spacer(Modifier.height(16.dp))
        BmiDateInputCard(
            title = stringResource(R.string.wellness_date),
            dateText = formatEntryDateTime(selectedTime.value),
            onClick = pickTimeAction(context, isSaving, selectedTime),
        )
        Spacer(Modifier.height(16.dp))
        EnterDietSheetNotes(notes)
    }
}

/** One food item: its name, quantity in grams and calories, with a remove button when allowed. */
@Composable
internal fun DietItemEditor(item: DietItemUi, canRemove: Boolean, onRemove: () -> Unit) {
    // The padding after background keeps the fields off the edge of the rounded fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF8F8FB), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                MetricTextField(
                    value = item.name,
                    onValueChange = { item.name = it.take(200) },
                    suffix = "",
                    label = stringResource(R.string.diet_food_item),
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Text,
                )
            }
            // The remove button is left out entirely when canRemove is false, not just disabled.
            if (canRemove) {
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.diet_remove), tint = Color(0xFF737A8A))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Only digits and '.' survive, so typing "1,5 g" stores "15"; letters, commas and
                // spaces are dropped rather than rejected.
                MetricTextField(value = item.qty, onValueChange = { item.qty = it.filter { c -> c.isDigit() || c == '.' } }, suffix = stringResource(R.string.diet_unit_g), label = stringResource(R.string.diet_qty))
            }
            Column(modifier = Modifier.weight(1f)) {
                MetricTextField(value = item.calories, onValueChange = { item.calories = it.filter { c -> c.isDigit() || c == '.' } }, suffix = stringResource(R.string.diet_unit_cal), label = stringResource(R.string.diet_calories))
            }
        }
    }
}

/** A text action with a leading plus, such as "Add another item". */
@Composable
internal fun TextButtonRow(text: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the 10.dp above and below are part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside the icon already names the action.
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = DietAddBlue)
        Text(text, color = DietAddBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 150.0 becomes "150", 12.5 stays "12.5". */
private fun Double.toCleanNumber(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()
