/*
 * Provides the option lists and input controls that the wellness forms are built from. Each option
 * list pairs a stored token id with a fallback label, a tint and a string resource.
 * StoolChoiceGrid draws any of these lists as a grid and hands back the tapped option's id. Every
 * slider goes through one private section that draws the title, the value text and a Material
 * Slider. Each public slider picks a range and step count, rounds the float back to its unit and
 * colors the value by thresholds.
 */
package com.zenladex.ddot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Form palette. Ink is used for titles and unselected labels. Muted tints the cloudy option and
 * the neutral mood. Primary, orange and green are the tints that options and slider values switch
 * between.
 */
private val FormInk = Color(0xFF1A1C24)
private val FormMuted = Color(0xFF737A8A)
private val FormPrimary = Color(0xFF0A6BA3)
private val FormOrange = Color(0xFFEA850F)
private val FormGreen = Color(0xFF1F9E61)
private val FormBorder = Color(0xFFE5E8EF)

// The option ids are the tokens that the records store and the wellness cards read.

internal val YesNoOptions = listOf(
    StoolOptionUi("yes", "Yes", tint = FormOrange, labelRes = R.string.wellness_yes),
    StoolOptionUi("no", "No", tint = FormGreen, labelRes = R.string.wellness_no),
)

/**
 * The grid marks a cell selected only when its id equals the stored token exactly, so a stored
 * token outside these ids selects nothing. Only cloudy reuses a palette color here.
 */
internal val UrineColorOptions = listOf(
    StoolOptionUi("clear", "Clear", tint = Color(0.82f, 0.90f, 0.98f), labelRes = R.string.wellness_opt_clear),
    StoolOptionUi("light_yellow", "Light yellow", tint = Color(0.78f, 0.68f, 0.18f), labelRes = R.string.wellness_opt_light_yellow),
    StoolOptionUi("yellow", "Yellow", tint = Color(0.90f, 0.78f, 0.18f), labelRes = R.string.wellness_opt_yellow),
    StoolOptionUi("dark_yellow", "Dark yellow", tint = Color(0.72f, 0.55f, 0.08f), labelRes = R.string.wellness_opt_dark_yellow),
    StoolOptionUi("amber", "Amber", tint = Color(0.85f, 0.52f, 0.08f), labelRes = R.string.wellness_opt_amber),
    StoolOptionUi("brown", "Brown", tint = Color(0.55f, 0.38f, 0.22f), labelRes = R.string.wellness_opt_brown),
    StoolOptionUi("red", "Red", tint = Color(0.82f, 0.22f, 0.25f), labelRes = R.string.wellness_opt_red),
    StoolOptionUi("cloudy", "Cloudy", tint = FormMuted, labelRes = R.string.wellness_opt_cloudy),
)

/**
 * The stored token is sweet_fruity. The cards' displayToken renders it "Sweet Fruity", while this
 * grid shows the label resource or "Sweet / fruity".
 */
internal val UrineSmellOptions = listOf(
    StoolOptionUi("normal", "Normal", tint = Color(0.20f, 0.62f, 0.42f), labelRes = R.string.wellness_opt_normal),
    StoolOptionUi("strong", "Strong", tint = Color(0.88f, 0.40f, 0.15f), labelRes = R.string.wellness_opt_strong),
    StoolOptionUi("ammonia", "Ammonia", tint = Color(0.45f, 0.55f, 0.65f), labelRes = R.string.wellness_opt_ammonia),
    StoolOptionUi("foul", "Foul", tint = Color(0.72f, 0.28f, 0.22f), labelRes = R.string.wellness_opt_foul),
    StoolOptionUi("sweet_fruity", "Sweet / fruity", tint = Color(0.55f, 0.35f, 0.75f), labelRes = R.string.wellness_opt_sweet_fruity),
)

/**
 * Brown and red share their tints with the urine list, but yellow here uses the tint that the
 * urine list gives dark_yellow.
 */
internal val StoolColorOptions = listOf(
    StoolOptionUi("brown", "Brown", tint = Color(0.55f, 0.38f, 0.22f), labelRes = R.string.wellness_opt_brown),
    StoolOptionUi("dark_brown", "Dark brown", tint = Color(0.38f, 0.26f, 0.16f), labelRes = R.string.wellness_opt_dark_brown),
    StoolOptionUi("yellow", "Yellow", tint = Color(0.72f, 0.55f, 0.08f), labelRes = R.string.wellness_opt_yellow),
    StoolOptionUi("green", "Green", tint = Color(0.25f, 0.62f, 0.35f), labelRes = R.string.wellness_opt_green),
    StoolOptionUi("black", "Black", tint = Color(0.12f, 0.12f, 0.14f), labelRes = R.string.wellness_opt_black),
    StoolOptionUi("red", "Red", tint = Color(0.82f, 0.22f, 0.25f), labelRes = R.string.wellness_opt_red),
    StoolOptionUi("pale", "Pale", tint = Color(0.82f, 0.78f, 0.68f), labelRes = R.string.wellness_opt_pale),
)

/**
 * These are the only options with imageRes. The grid draws their images at 26dp only when it is
 * called with showIcons. smooth_soft and soft_balls take the green tint and the rest take orange.
 */
internal val StoolConsistencyOptions = listOf(
    StoolOptionUi("separate_hard_lumps", "Pellet-like", tint = FormOrange, imageRes = R.drawable.stool_consistency_separate_hard_lumps, labelRes = R.string.wellness_opt_pellet_like),
    StoolOptionUi("sausage_shaped_but_lumpy", "Sausage, lumpy", tint = FormOrange, imageRes = R.drawable.stool_consistency_sausage_shaped_but_lumpy, labelRes = R.string.wellness_opt_sausage_lumpy),
    StoolOptionUi("smooth_soft", "Smooth & soft", tint = FormGreen, imageRes = R.drawable.stool_consistency_smooth_soft, labelRes = R.string.wellness_opt_smooth_soft),
    StoolOptionUi("soft_balls", "Soft balls", tint = FormGreen, imageRes = R.drawable.stool_consistency_soft_balls, labelRes = R.string.wellness_opt_soft_balls),
    StoolOptionUi("fluffy", "Fluffy", tint = FormOrange, imageRes = R.drawable.stool_consistency_fluffy, labelRes = R.string.wellness_opt_fluffy),
    StoolOptionUi("watery_no_solids", "Watery", tint = FormOrange, imageRes = R.drawable.stool_consistency_watery_no_solids, labelRes = R.string.wellness_opt_watery_no_solids),
)

/**
 * The tokens low, medium and high are what the stool and urine cards keep as urgencyKey.
 */
internal val StoolUrgencyOptions = listOf(
    StoolOptionUi("low", "Low", tint = Color(0.2f, 0.62f, 0.42f), labelRes = R.string.wellness_opt_low),
    StoolOptionUi("medium", "Medium", tint = Color(0.92f, 0.58f, 0.12f), labelRes = R.string.wellness_opt_medium),
    StoolOptionUi("high", "High", tint = Color(0.9f, 0.3f, 0.22f), labelRes = R.string.wellness_opt_high),
)

/**
 * Mood options have an emoji and no image, so the grid draws the emoji before the label in place
 * of a dot.
 */
internal val MoodOptions = listOf(
    StoolOptionUi("happy", "Happy", tint = FormGreen, emoji = "😊", labelRes = R.string.wellness_opt_happy),
    StoolOptionUi("calm", "Calm", tint = FormPrimary, emoji = "😌", labelRes = R.string.wellness_opt_calm),
    StoolOptionUi("neutral", "Neutral", tint = FormMuted, emoji = "😐", labelRes = R.string.wellness_opt_neutral),
    StoolOptionUi("sad", "Sad", tint = FormPrimary, emoji = "😢", labelRes = R.string.wellness_opt_sad),
    StoolOptionUi("anxious", "Anxious", tint = FormOrange, emoji = "😟", labelRes = R.string.wellness_opt_anxious),
    StoolOptionUi("irritable", "Irritable", tint = FormOrange, emoji = "😠", labelRes = R.string.wellness_opt_irritable),
    StoolOptionUi("overwhelmed", "Overwhelmed", tint = FormOrange, emoji = "😫", labelRes = R.string.wellness_opt_overwhelmed),
)

/**
 * medium also appears in the urgency list. Ids only need to be unique within one list, because
 * each grid compares against its own selected value.
 */
internal val MenstrualFlowOptions = listOf(
    StoolOptionUi("spotting", "Spotting", tint = WellnessMenstrual, labelRes = R.string.wellness_opt_spotting),
    StoolOptionUi("light", "Light", tint = WellnessMenstrual, labelRes = R.string.wellness_opt_light),
    StoolOptionUi("medium", "Medium", tint = WellnessMenstrual, labelRes = R.string.wellness_opt_medium),
    StoolOptionUi("heavy", "Heavy", tint = WellnessMenstrual, labelRes = R.string.wellness_opt_heavy),
    StoolOptionUi("very_heavy", "Very heavy", tint = WellnessMenstrual, labelRes = R.string.wellness_opt_very_heavy),
)

/**
 * A titled grid of choices, [columns] to a row; each cell stretches to an equal share of the row
 * unless [wrapContent]. The selected cell is tinted; a tap passes the option's id.
 */
@Composable
internal fun StoolChoiceGrid(
    title: String,
    options: List<StoolOptionUi>,
    selectedValue: String,
    columns: Int = 2,
    wrapContent: Boolean = false,
    showIcons: Boolean = false,
    labelIsMono: Boolean = false,
    enabled: Boolean = true,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = FormInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // chunked splits the options into rows of columns items, with the remainder in the last
        // row: 7 options in 2 columns give rows of 2, 2, 2 and 1. columns must be positive, since
        // chunked rejects 0 or less.
        options.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { option ->
                    val selected = option.id == selectedValue
                    // The weight comes before background and border, so the tint fills and
                    // outlines the whole stretched cell. With enabled false, cells still show
                    // their selection but ignore taps.
                    Row(
                        modifier = (if (wrapContent) Modifier else Modifier.weight(1f))
                            .background(if (selected) option.tint.copy(alpha = 0.14f) else Color.White, RoundedCornerShape(14.dp))
                            .border(1.dp, if (selected) option.tint else FormBorder, RoundedCornerShape(14.dp))
                            .clickable(enabled = enabled) { onSelect(option.id) }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only the first matching branch draws. An image wins when icons are
                        // requested and one exists, then an emoji, then a tinted dot if showsIcon
                        // is set; otherwise the label stands alone.
                        when {
                            showIcons && option.imageRes != null ->
                                Image(painterResource(option.imageRes), contentDescription = null, modifier = Modifier.size(26.dp))
                            option.emoji != null -> Text(option.emoji, fontSize = 18.sp)
                            option.showsIcon -> Box(Modifier.size(10.dp).background(option.tint, CircleShape))
                        }
                        // A label resource takes precedence over the fallback label. A selected
                        // label takes the option's tint unless labelIsMono keeps every label in
                        // ink.
                        Text(
                            option.labelRes?.let { stringResource(it) } ?: option.label,
                            color = if (labelIsMono || !selected) FormInk else option.tint,
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        )
                    }
                }
                // Keeps the cells of a short last row the width of the others.
                if (!wrapContent) repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A titled slider over whole steps of [range], its value shown on the right. */
@Composable
private fun WellnessSliderSection(
    title: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    enabled: Boolean,
    tint: Color,
    onChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title's weight pushes the value text to the right edge.
            Text(title, modifier = Modifier.weight(1f), color = FormInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(valueText, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        // Material Slider's steps counts the stops between the two ends, so whole-number stops
        // need the range length minus one: 0 to 10 takes 9.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            steps = steps,
            enabled = enabled,
            colors = SliderDefaults.colors(thumbColor = tint, activeTrackColor = tint),
        )
    }
}

/**
 * Pain runs from 0 to 10 in whole steps and turns orange from 7 up. The slider's float is rounded
 * back to Int, so 6.6 gives 7.
 */
@Composable
internal fun StoolPainSliderSection(pain: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    WellnessSliderSection(
        title = stringResource(R.string.wellness_pain_level),
        valueText = "$pain/10",
        value = pain.toFloat(),
        range = 0f..10f,
        steps = 9,
        enabled = enabled,
        tint = if (pain >= 7) FormOrange else FormPrimary,
        onChange = { onChange(it.roundToInt()) },
    )
}

/**
 * Times run from 0 to 20 with 19 steps. Exactly 1 uses the singular string; every other value, 0
 * included, uses the plural string with the number filled in.
 */
@Composable
internal fun UrineTimesSliderSection(times: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    WellnessSliderSection(
        title = stringResource(R.string.wellness_urine_pie_times),
        valueText = if (times == 1) stringResource(R.string.wellness_times_one) else stringResource(R.string.wellness_times_many, times),
        value = times.toFloat(),
        range = 0f..20f,
        steps = 19,
        enabled = enabled,
        tint = FormPrimary,
        onChange = { onChange(it.roundToInt()) },
    )
}

/** A 1 to 10 scale; the value is tinted green on the good end and orange on the other. */
@Composable
internal fun MoodTenPointSlider(
    title: String,
    value: Int,
    enabled: Boolean,
    isHigherGood: Boolean,
    onValueChange: (Int) -> Unit,
) {
    // goodness flips the scale when lower is better. With isHigherGood false, a value of 2 gives
    // goodness 9 and tints green, while 9 gives 2 and tints orange.
    val goodness = if (isHigherGood) value else 11 - value
    WellnessSliderSection(
        title = title,
        valueText = "$value/10",
        value = value.toFloat(),
        range = 1f..10f,
        steps = 8,
        enabled = enabled,
        tint = when {
            // Goodness 7 to 10 is green, 1 to 3 is orange and 4 to 6 is primary.
            goodness >= 7 -> FormGreen
            goodness <= 3 -> FormOrange
            else -> FormPrimary
        },
        onChange = { onValueChange(it.roundToInt()) },
    )
}

/**
 * Wakeups run from 0 to 10 and turn orange from 3 up. The value text comes from
 * localizeWakeupsText.
 */
@Composable
internal fun SleepWakeupsSlider(value: Int, enabled: Boolean, onChange: (Int) -> Unit) {
    WellnessSliderSection(
        title = stringResource(R.string.wellness_sleep_pie_wakeups),
        valueText = localizeWakeupsText(value),
        value = value.toFloat(),
        range = 0f..10f,
        steps = 9,
        enabled = enabled,
        tint = if (value >= 3) FormOrange else FormPrimary,
        onChange = { onChange(it.roundToInt()) },
    )
}

/**
 * Uses the same 0 to 10 scale and the same orange-from-7 rule as the pain slider, under the
 * severity title.
 */
@Composable
internal fun SymptomsSeveritySlider(value: Int, enabled: Boolean, onValueChange: (Int) -> Unit) {
    WellnessSliderSection(
        title = stringResource(R.string.wellness_severe),
        valueText = "$value/10",
        value = value.toFloat(),
        range = 0f..10f,
        steps = 9,
        enabled = enabled,
        tint = if (value >= 7) FormOrange else FormPrimary,
        onChange = { onValueChange(it.roundToInt()) },
    )
}

/**
 * Hours run from 0 to 24 in whole steps: 23 steps give 25 stops.
 */
@Composable
internal fun RecoveryHoursSlider(label: String, hours: Int, enabled: Boolean, onHoursChange: (Int) -> Unit) {
    WellnessSliderSection(
        title = label,
        valueText = stringResource(R.string.wellness_recovery_hours_value, hours),
        value = hours.toFloat(),
        range = 0f..24f,
        steps = 23,
        enabled = enabled,
        tint = FormPrimary,
        onChange = { onHoursChange(it.roundToInt()) },
    )
}

@Composable
internal fun RecoveryMentalSlider(label: String, levelStep: Int, enabled: Boolean, onLevelChange: (Int) -> Unit) {
    // Exhaustion reuses the 1 to 10 mood scale with lower as better, so 8 tints orange and 2 tints
    // green.
    MoodTenPointSlider(label, levelStep, enabled, isHigherGood = false, onValueChange = onLevelChange)
}

/** Half-litre steps from 0 to 8 litres. */
@Composable
internal fun RecoveryWaterSlider(label: String, liters: Double, enabled: Boolean, onLitersChange: (Double) -> Unit) {
    // 15 steps over 0 to 8 give 17 stops, one every 0.5. The change handler snaps the value again
    // by doubling, rounding and halving: 2.74 doubles to 5.48, rounds to 5 and gives 2.5.
    WellnessSliderSection(
        title = label,
        valueText = stringResource(R.string.wellness_recovery_water_value, liters),
        value = liters.toFloat(),
        range = 0f..8f,
        steps = 15,
        enabled = enabled,
        tint = FormPrimary,
        onChange = { onLitersChange((it * 2).roundToInt() / 2.0) },
    )
}

/**
 * An outlined field at least three lines tall that passes every edit straight to onValueChange. It
 * keeps no text of its own, so the caller must feed the new text back as value.
 */
@Composable
internal fun PlainTextArea(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = 3,
        shape = RoundedCornerShape(16.dp),
    )
}
