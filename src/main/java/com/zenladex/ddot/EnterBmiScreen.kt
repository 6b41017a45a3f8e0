/*
 * Collects a weight, a height and a date, shows the resulting BMI and its category live, and saves
 * the values as a BMI record. EnterBmiScreen opens the sheet from navigation and pops the back
 * stack on dismiss. EnterBmiSheet owns the repository and the saving and error state, and runs
 * saveBmiRecord in a coroutine when EnterBmiContent calls onSave. EnterBmiContent holds only the
 * form text, unit and date, and reads isSaving and errorMessage from its caller. It converts
 * height to centimetres before computing or saving, and it can fill the form from an existing
 * record.
 */
package com.zenladex.ddot

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.zenladex.ddot.api.HealthRepository
import com.zenladex.ddot.api.models.BmiRecord
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.pow

/**
 * Sheet palette; BmiMuted is shared by text-field placeholders and the info-card bullet lines.
 */
private val BmiSheetBg = Color(0xFFF2F5FA)
private val BmiBlue = Color(0xFF0A6BA3)
private val BmiOrange = Color(0xFFEA850F)
private val BmiMuted = Color(0xFF707784)

/**
 * The back-stack pop serves as onDismiss only; onSaved keeps its no-op default here.
 */
@Composable
fun EnterBmiScreen(navController: NavHostController, modifier: Modifier = Modifier) {
    EnterBmiSheet(onDismiss = { navController.popBackStack() }, modifier = modifier)
}

/**
 * Holds the repository and the isSaving and errorMessage state, and passes them down so
 * EnterBmiContent can stay free of saving logic. The same onDismiss serves as the sheet's cancel
 * action and is also forwarded to saveBmiRecord.
 */
@Composable
fun EnterBmiSheet(
    onDismiss: () -> Unit,
    onSaved: () -> Unit = {},
    embeddedInModal: Boolean = false,
    modifier: Modifier = Modifier,
    prefillRecord: BmiRecord? = null
) {
    val context = LocalContext.current
    // Remembered per context, so the repository is looked up again only when the context changes,
    // not on every recomposition.
    val repository = remember(context) { HealthRepository.get(context) }
    // The scope is tied to this composable; leaving the composition cancels a save that is still
    // running.
    val coroutineScope = rememberCoroutineScope()
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    EnterBmiContent(
        onBack = onDismiss,
        onSave = { heightCm, weightKg, date ->
            coroutineScope.launch {
                // The state goes in as setter lambdas so the suspending helper can write isSaving
                // and errorMessage; the new values reach EnterBmiContent on the next
                // recomposition.
                saveBmiRecord(
                    isSaving = { isSaving = it },
                    errorMessage = { errorMessage = it },
                    healthRepository = repository,
                    heightCm = heightCm,
                    weightKg = weightKg,
                    recordedAt = date,
                    onSaved = onSaved,
                    onDismiss = onDismiss
                )
            }
        },
        isSaving = isSaving,
        errorMessage = errorMessage,
        embeddedInModal = embeddedInModal,
        prefillRecord = prefillRecord,
        modifier = modifier
    )
}

/**
 * Heights reach onSave in centimetres whatever unit is shown, and weights in kilograms. Saving
 * progress and errors are not tracked here; they come in through isSaving and errorMessage.
 */
@Composable
fun EnterBmiContent(
    onBack: () -> Unit,
    onSave: (Double, Double, Calendar) -> Unit,
    isSaving: Boolean = false,
    errorMessage: String? = null,
    embeddedInModal: Boolean = false,
    prefillRecord: BmiRecord? = null,
    modifier: Modifier = Modifier
) {
    // Inputs stay as raw text and are parsed on each recomposition; text that does not parse
    // counts as 0.0, which keeps the save button disabled.
    var weight by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    var heightUnit by remember { mutableStateOf(HeightUnitUi.Cm) }
    // A date pick assigns a new Calendar rather than changing this one, so the remember key below
    // sees the change and dateText is formatted again.
    var selectedDate by remember { mutableStateOf(Calendar.getInstance()) }
    val context = LocalContext.current
    // The pattern gives the day without a leading zero, a short month name in the device locale,
    // and a four-digit year.
    val dateText = remember(selectedDate) {
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(selectedDate.time)
    }

    // Keyed on the record id, so the form is filled once per distinct record; a null record leaves
    // the form unchanged. The unit is forced to Cm because the record stores centimetres. If
    // recordedAt does not parse, the date stays at its current value.
    LaunchedEffect(prefillRecord?.id) {
        val record = prefillRecord ?: return@LaunchedEffect
        heightUnit = HeightUnitUi.Cm
        weight = formatBmiPrefillNumber(record.weightKg)
        height = formatBmiPrefillNumber(record.heightCm)
        AppDateTime.parseApiUtc(record.recordedAt)?.let { parsed ->
            selectedDate = Calendar.getInstance().apply { time = parsed }
        }
    }

    // Feet are decimal, not feet plus inches: 6 ft gives 6 × 30.48 = 182.88 cm, and 5.5 ft gives
    // 167.64 cm.
    val heightCm = remember(height, heightUnit) {
        val value = height.toDoubleOrNull() ?: 0.0
        if (heightUnit == HeightUnitUi.Cm) value else value * 30.48
    }
    val weightKg = weight.toDoubleOrNull() ?: 0.0
    // BMI is kg divided by metres squared. For example, 70 kg and 175 cm give 70 / 1.75² = 70 /
    // 3.0625 ≈ 22.86, shown as 22.9. A zero or unparsed input gives null, and the result card is
    // hidden.
    val bmi = if (heightCm > 0 && weightKg > 0) weightKg / (heightCm / 100).pow(2) else null
    // Each lower bound belongs to the higher category: 18.5 is Normal, 25 is Overweight and 30 is
    // Obese. These English keys are mapped to localized text further down.
    val bmiLabel = bmi?.let {
        when {
            it < 18.5 -> "Underweight"
            it < 25 -> "Normal"
            it < 30 -> "Overweight"
            else -> "Obese"
        }
    }
    // Being false while isSaving is true keeps the button from starting a second save before the
    // first one ends.
    val canSave = weightKg > 0 && heightCm > 0 && !isSaving
    // selectedDate is not a key because the lambda reads it through its state delegate when the
    // button is pressed, so a date change alone still saves the new date.
    val handleSave = remember(heightCm, weightKg, onSave) {
        { onSave(heightCm, weightKg, selectedDate) }
    }
    // Inside a modal, the caller's modifier is used as given; otherwise the sheet fills the screen
    // over a grey backdrop.
    val sheetModifier = if (embeddedInModal) {
        modifier
    } else {
        modifier
            .fillMaxSize()
            .background(BmiSheetBg)
    }

    Box(modifier = sheetModifier) {
        // The scrolling column sits at the bottom with rounded top corners; its padding comes
        // after verticalScroll, so it is inside the scrolled content.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White, androidx.compose.foundation.shape.RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 32.dp)
        ) {
            // The header's cancel action calls onBack, which EnterBmiSheet sets to onDismiss.
            IosSheetHeader(stringResource(R.string.wellness_bmi_sheet_title), stringResource(R.string.wellness_cancel), onBack)
            Spacer(modifier = Modifier.height(18.dp))
            MetricInputCard(
                icon = Icons.Default.MonitorWeight,
                title = stringResource(R.string.wellness_bmi_weight),
                value = weight,
                onValueChange = { weight = it.filter { char -> char.isDigit() || char == '.' } },
                suffix = stringResource(R.string.wellness_unit_kg)
            )
            Spacer(modifier = Modifier.height(16.dp))
            BmiDateInputCard(
                title = stringResource(R.string.wellness_date),
                dateText = dateText,
                onClick = { showDatePicker(context) { selectedDate = it } }
            )
            Spacer(modifier = Modifier.height(16.dp))
            Card(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Straighten, contentDescription = null, modifier = Modifier.size(18.dp), tint = BmiOrange)
                            Text(stringResource(R.string.wellness_bmi_height), modifier = Modifier.padding(start = 12.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        // Switching units keeps the typed number and reads it in the new unit:
                        // "180" in cm becomes 180 ft, or 5486.4 cm.
                        UnitToggle(selected = heightUnit, onSelected = { heightUnit = it })
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    MetricTextField(
                        value = height,
                        onValueChange = { height = it },
                        suffix = stringResource(if (heightUnit == HeightUnitUi.Cm) R.string.wellness_unit_cm else R.string.wellness_unit_ft)
                    )
                    Text(
                        stringResource(R.string.wellness_bmi_height_hint),
                        modifier = Modifier.padding(top = 16.dp),
                        color = Color.Black.copy(alpha = 0.55f),
                        fontSize = 16.sp
                    )
                }
            }
            // bmiLabel is non-null whenever bmi is; testing both lets the compiler treat both as
            // non-null inside the block.
            if (bmi != null && bmiLabel != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Black)
                ) {
                    // The else branch is only reached if the keys above change without a matching
                    // case here; it then shows the raw English key.
                    val categoryText = when (bmiLabel) {
                        "Underweight" -> stringResource(R.string.wellness_bmi_category_underweight)
                        "Normal" -> stringResource(R.string.wellness_bmi_category_normal)
                        "Overweight" -> stringResource(R.string.wellness_bmi_category_overweight)
                        "Obese" -> stringResource(R.string.wellness_bmi_category_obese)
                        else -> bmiLabel
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Locale.US always prints a dot as the decimal separator, rounded to one
                        // decimal place.
                        Text(stringResource(R.string.wellness_bmi_value_label, String.format(Locale.US, "%.1f", bmi)), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(categoryText, modifier = Modifier.padding(top = 8.dp), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Blank messages are skipped the same way as null ones.
            if (!errorMessage.isNullOrBlank()) {
                Text(errorMessage, modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), color = Color(0xFFD13B2C), fontSize = 14.sp)
            }
            Button(
                onClick = handleSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = canSave,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BmiBlue,
                    disabledContainerColor = BmiBlue.copy(alpha = 0.45f)
                )
            ) {
                // The label text depends on whether a save is in progress.
                Text(localizeWellnessSaveLabel(isSaving), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.height(20.dp))
            BmiInfoCard(
                title = stringResource(R.string.wellness_bmi_ranges_title),
                lines = listOf(
                    stringResource(R.string.wellness_bmi_range_under),
                    stringResource(R.string.wellness_bmi_range_normal),
                    stringResource(R.string.wellness_bmi_range_over),
                    stringResource(R.string.wellness_bmi_range_obese)
                )
            )
        }
    }
}

/**
 * Uses the same card layout as the height card, but without a unit toggle.
 */
@Composable
private fun MetricInputCard(icon: ImageVector, title: String, value: String, onValueChange: (String) -> Unit, suffix: String) {
    Card(
        shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = BmiOrange)
                Text(title, modifier = Modifier.padding(start = 12.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(18.dp))
            MetricTextField(value = value, onValueChange = onValueChange, suffix = suffix)
        }
    }
}

/**
 * The label shows as the field's placeholder. With requestFocus the field takes focus when first
 * shown; the Next key runs onNext.
 */
@Composable
internal fun MetricTextField(
    value: String,
    onValueChange: (String) -> Unit,
    suffix: String,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    imeAction: ImeAction = ImeAction.Default,
    focusRequester: FocusRequester? = null,
    requestFocus: Boolean = false,
    onNext: () -> Unit = {}
) {
    // The effect is keyed on the requester, so focus is requested once per requester. If
    // requestFocus turns false and then true again, the effect leaves and re-enters the
    // composition and asks for focus again.
    if (requestFocus && focusRequester != null) {
        LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = if (focusRequester != null) Modifier.fillMaxWidth().focusRequester(focusRequester) else Modifier.fillMaxWidth(),
        placeholder = label?.let { { Text(it, color = BmiMuted) } },
        textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFF242424), fontSize = 20.sp, fontWeight = FontWeight.Bold),
        suffix = { Text(suffix, color = Color(0xFF222222), fontWeight = FontWeight.Bold) },
        singleLine = true,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color(0xFFF8F8FB),
            unfocusedContainerColor = Color(0xFFF8F8FB),
            focusedBorderColor = Color(0xFFE5E8EF),
            unfocusedBorderColor = Color(0xFFE5E8EF)
        ),
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(onNext = { onNext() })
    )
}

/**
 * The whole card is the tap target; opening a picker is left to onClick.
 */
@Composable
internal fun BmiDateInputCard(title: String, dateText: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(dateText, modifier = Modifier.padding(start = 12.dp), color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier.size(22.dp).background(BmiOrange, androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.CalendarMonth, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Draws one option per HeightUnitUi entry, in declaration order; only the selected option gets the
 * white fill and a 1.dp border. The when below is an exhaustive expression, so adding a unit will
 * not compile until it has a label.
 */
@Composable
private fun UnitToggle(selected: HeightUnitUi, onSelected: (HeightUnitUi) -> Unit) {
    Row(
        modifier = Modifier.background(Color(0xFFF5F6FA), androidx.compose.foundation.shape.RoundedCornerShape(16.dp)).padding(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        HeightUnitUi.entries.forEach { unit ->
            val isSelected = selected == unit
            Box(
                modifier = Modifier
                    .background(if (isSelected) Color.White else Color.Transparent, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                    .border(if (isSelected) 1.dp else 0.dp, Color(0xFFE5E8EF), androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                    .clickable { onSelected(unit) }
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Text(
                    when (unit) {
                        HeightUnitUi.Cm -> stringResource(R.string.wellness_unit_cm)
                        HeightUnitUi.Feet -> stringResource(R.string.wellness_unit_ft)
                    },
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
    }
}

/**
 * The dialog always opens on today's date, not on the current selection, and sets no minimum or
 * maximum date. The result keeps the current time of day, because only year, month and day are
 * set; the month is zero-based on both sides and is passed through unchanged.
 */
private fun showDatePicker(context: Context, onSelected: (Calendar) -> Unit) {
    val today = Calendar.getInstance()
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val selected = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
            }
            onSelected(selected)
        },
        today.get(Calendar.YEAR),
        today.get(Calendar.MONTH),
        today.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Each line is drawn with a bullet prefix and indented to line up with the title after the icon.
 */
@Composable
private fun BmiInfoCard(title: String, lines: List<String>) {
    Card(
        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = BmiBlue)
                Text(title, modifier = Modifier.padding(start = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            lines.forEach { line ->
                Text("• $line", modifier = Modifier.padding(start = 24.dp, top = 8.dp), color = BmiMuted, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Uses no-op callbacks and default state, so the preview shows an empty form with the save button
 * disabled.
 */
@Composable
@Preview
fun EnterBmiContentPreview() {
    MaterialTheme { EnterBmiContent(onBack = {}, onSave = { _, _, _ -> }) }
}

private fun formatBmiPrefillNumber(value: Double): String {
    return if (value % 1.0 == 0.0) {
        value.toInt().toString()
    } else {
        String.format(Locale.US, "%g", value)
    }
}
