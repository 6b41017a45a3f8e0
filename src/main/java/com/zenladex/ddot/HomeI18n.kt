/*
 * Turns the English status text, enum values and counts that the home screen's card states produce
 * into text from string resources. Each function matches a fixed English phrase, an enum constant
 * or a number and returns the matching resource string. Free-text inputs with no match fall back
 * to the input itself. A few functions read whole card state objects and choose a message from
 * their flags, or put a number from the state or the English text into a format string. All are
 * @Composable because stringResource reads the current composition's resources, so they can only
 * be called during composition.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Matching uses the trimmed input, but an unmatched value is returned untrimmed. Several English
 * phrasings share one resource: "Repair" and "Re-pair required" give the repair text, "Stopped"
 * and "Sensor Stopped" give the stopped text, and both pairing phrasings give the pairing text.
 */
@Composable
fun localizeHomeSensorStatus(raw: String): String =
    when (raw.trim()) {
        "Connected" -> stringResource(R.string.home_sensor_status_connected)
        "Warming up" -> stringResource(R.string.home_sensor_status_warming_up)
        "Disconnected" -> stringResource(R.string.home_sensor_status_disconnected)
        "Sensor Stopped" -> stringResource(R.string.home_sensor_status_stopped)
        "Reconnecting" -> stringResource(R.string.home_sensor_status_reconnecting)
        "Expired" -> stringResource(R.string.home_sensor_status_expired)
        "Unable to reconnect" -> stringResource(R.string.home_sensor_status_unable_reconnect)
        "Fault" -> stringResource(R.string.home_sensor_status_fault)
        "Repair" -> stringResource(R.string.home_sensor_status_repair)
        "Re-pair required" -> stringResource(R.string.home_sensor_status_repair)
        "Stopped" -> stringResource(R.string.home_sensor_status_stopped)
        "No sensor" -> stringResource(R.string.home_sensor_status_no_sensor)
        "Pairing" -> stringResource(R.string.home_sensor_status_pairing)
        "Pairing device, please wait" -> stringResource(R.string.home_sensor_status_pairing)
        "Not connected" -> stringResource(R.string.home_sensor_not_connected)
        else -> raw
    }

/**
 * Like the status mapper, this compares the trimmed label, so " Status " still matches. When no
 * label matches it returns the original text.
 */
@Composable
fun localizeHomeSensorDetailLabel(raw: String): String =
    when (raw.trim()) {
        "Status" -> stringResource(R.string.home_sensor_status_label)
        "Warm-up" -> stringResource(R.string.home_sensor_warmup_label)
        "Last reading" -> stringResource(R.string.home_sensor_last_reading)
        "Expires in" -> stringResource(R.string.home_sensor_expires_in)
        "Updated" -> stringResource(R.string.home_sensor_updated)
        else -> raw
    }

/**
 * There is no else branch, so every GlucoseChartRange constant must be listed, and a new constant
 * needs a case here before this compiles.
 */
@Composable
fun localizeGlucoseChartRange(range: GlucoseChartRange): String =
    when (range) {
        GlucoseChartRange.H4 -> stringResource(R.string.home_bs_range_4h)
        GlucoseChartRange.H8 -> stringResource(R.string.home_bs_range_8h)
        GlucoseChartRange.H12 -> stringResource(R.string.home_bs_range_12h)
        GlucoseChartRange.H24 -> stringResource(R.string.home_bs_range_24h)
    }

@Composable
fun localizeBloodSugarFooter(state: HomeBloodSugarCardState): String =
    when {
        // The three cases are tried in order. A state with no data whose English footer starts
        // with "No readings" gets the no-readings text, with the localized range filled in (for
        // H8, the 8h label). Other no-data states get the first-reading text, and states with data
        // get the HbA1c text.
        !state.hasData && state.footerText.startsWith("No readings") ->
            stringResource(R.string.home_bs_footer_no_readings, localizeGlucoseChartRange(state.selectedRange))
        // Any no-data footer that does not start with "No readings" lands here, whatever its
        // wording.
        !state.hasData -> stringResource(R.string.home_bs_footer_first)
        else -> {
            // Reuse the percentage in the English footer text
            val pct = Regex("([\\d.]+)%").find(state.footerText)?.groupValues?.getOrNull(1) ?: "--"
            // The run of digits or dots before "%" becomes the percentage, so "Estimated HbA1c 6.4%"
            // yields "6.4". With no such run, "--" is shown.
            stringResource(R.string.home_bs_footer_hba1c, pct)
        }
    }

/**
 * Unlike the sensor mappers, this compares the raw value without trimming, so "High " falls
 * through and is shown as it is.
 */
@Composable
fun localizeHba1cStatus(raw: String): String =
    when (raw) {
        "Excellent" -> stringResource(R.string.home_insights_hba1c_excellent)
        "High" -> stringResource(R.string.home_insights_hba1c_high)
        "Elevated" -> stringResource(R.string.home_insights_hba1c_elevated)
        "No data" -> stringResource(R.string.home_insights_hba1c_no_data)
        else -> raw
    }

/**
 * Lists every risk band with no fallback, so each band always gets a resource string.
 */
@Composable
fun localizeInsightsRiskBand(band: HomeInsightsDiabetesRiskBand): String =
    when (band) {
        HomeInsightsDiabetesRiskBand.Normal -> stringResource(R.string.home_insights_risk_normal)
        HomeInsightsDiabetesRiskBand.Prediabetes -> stringResource(R.string.home_insights_risk_prediabetes)
        HomeInsightsDiabetesRiskBand.Diabetes -> stringResource(R.string.home_insights_risk_diabetes)
    }

@Composable
fun localizeInsightsFoodHelp(state: HomeInsightsCardState): String =
    when {
        // The order sets the priority. A current low reading wins over a current high one, and the
        // time-in-range advice appears only when neither applies. When none of the three holds,
        // the neutral text is used.
        state.isCurrentLow() -> stringResource(R.string.home_insights_food_low)
        state.isCurrentHigh() -> stringResource(R.string.home_insights_food_high)
        state.tirIsLow -> stringResource(R.string.home_insights_food_tir_low)
        else -> stringResource(R.string.home_insights_food_neutral)
    }

/**
 * English "On track" maps here to the medication resource, while localizeInsulinStatusTitle maps
 * the same text to an insulin resource, so the function called, not the text, decides the
 * translation.
 */
@Composable
fun localizeMedicationStatusTitle(raw: String): String =
    when (raw) {
        "Add medication" -> stringResource(R.string.home_meds_add)
        "On track" -> stringResource(R.string.home_meds_on_track)
        "Needs attention" -> stringResource(R.string.home_meds_needs_attention)
        else -> raw
    }

/**
 * localizeMedPieHint also uses this for the "Doses" slice, so its unmatched text reaches the pie
 * hint unchanged.
 */
@Composable
fun localizeMealTimingLabel(raw: String): String =
    when (raw) {
        "With food" -> stringResource(R.string.home_meds_with_food)
        "Before food" -> stringResource(R.string.home_meds_before_food)
        "After food" -> stringResource(R.string.home_meds_after_food)
        else -> raw
    }

/**
 * Only "Daily" and "Weekly" are translated; any other frequency text is shown in English.
 */
@Composable
fun localizeMedicationFrequency(raw: String): String =
    when (raw) {
        "Daily" -> stringResource(R.string.home_meds_daily)
        "Weekly" -> stringResource(R.string.home_meds_weekly)
        else -> raw
    }

/**
 * Zero and one have their own strings. Every other count, negatives included, goes to the
 * formatted string with the count as its argument, so 3 gives the many-logs text filled with 3.
 */
@Composable
fun localizeInsulinLogSubtitle(count: Int): String =
    when (count) {
        0 -> stringResource(R.string.home_insulin_logs_none)
        1 -> stringResource(R.string.home_insulin_logs_one)
        else -> stringResource(R.string.home_insulin_logs_many, count)
    }

@Composable
fun localizeInsulinStatusTitle(raw: String): String =
    when (raw) {
        "Log insulin" -> stringResource(R.string.home_insulin_log)
        "No dose today" -> stringResource(R.string.home_insulin_no_dose_today)
        "High today" -> stringResource(R.string.home_insulin_high_today)
        "On track" -> stringResource(R.string.home_insulin_on_track)
        else -> raw
    }

/**
 * The match is exact and case-sensitive, so "rapid acting" or a value with a trailing space falls
 * back to the raw text.
 */
@Composable
fun localizeInsulinType(raw: String): String =
    when (raw) {
        "Rapid acting" -> stringResource(R.string.home_insulin_type_rapid)
        "Short acting" -> stringResource(R.string.home_insulin_type_short)
        "Intermediate" -> stringResource(R.string.home_insulin_type_intermediate)
        "Long acting" -> stringResource(R.string.home_insulin_type_long)
        "Ultra long acting" -> stringResource(R.string.home_insulin_type_ultra_long)
        "Rapid inhaled" -> stringResource(R.string.home_insulin_type_rapid_inhaled)
        "Premixed" -> stringResource(R.string.home_insulin_type_premixed)
        "Basal" -> stringResource(R.string.home_insulin_type_basal)
        "Bolus" -> stringResource(R.string.home_insulin_type_bolus)
        else -> raw
    }

/**
 * The key is looked up after MealImpactPresentation.normalizeNutrientKey, but a miss returns the
 * key as passed in, not the normalized form.
 */
@Composable
fun localizeMealNutrientLabel(key: String): String =
    when (MealImpactPresentation.normalizeNutrientKey(key)) {
        "PROTEIN" -> stringResource(R.string.home_meal_protein)
        "CARBOHYDRATES" -> stringResource(R.string.home_meal_carbs)
        "FAT" -> stringResource(R.string.home_meal_fat)
        "FIBRE" -> stringResource(R.string.home_meal_fibre)
        "CALORIES" -> stringResource(R.string.home_meal_cals)
        else -> key
    }

/**
 * Takes the same keys as localizeMealNutrientLabel. Only carbohydrates and calories switch to
 * short resources; protein, fat and fibre reuse the full labels.
 */
@Composable
fun localizeMealNutrientShortLabel(key: String): String =
    when (MealImpactPresentation.normalizeNutrientKey(key)) {
        "PROTEIN" -> stringResource(R.string.home_meal_protein)
        "CARBOHYDRATES" -> stringResource(R.string.home_meal_short_carbs)
        "FAT" -> stringResource(R.string.home_meal_fat)
        "FIBRE" -> stringResource(R.string.home_meal_fibre)
        "CALORIES" -> stringResource(R.string.home_meal_short_cals)
        else -> key
    }

/**
 * Has no else branch, so every NutrientStatus constant must have a string here.
 */
@Composable
fun localizeMealNutrientStatus(status: com.zenladex.ddot.api.models.NutrientStatus): String =
    when (status) {
        com.zenladex.ddot.api.models.NutrientStatus.NO_DATA -> stringResource(R.string.home_meal_status_no_data)
        com.zenladex.ddot.api.models.NutrientStatus.LOW -> stringResource(R.string.home_meal_status_low)
        com.zenladex.ddot.api.models.NutrientStatus.ALMOST_THERE -> stringResource(R.string.home_meal_status_almost)
        com.zenladex.ddot.api.models.NutrientStatus.MET -> stringResource(R.string.home_meal_status_met)
        com.zenladex.ddot.api.models.NutrientStatus.EXCEEDED -> stringResource(R.string.home_meal_status_exceeded)
        com.zenladex.ddot.api.models.NutrientStatus.ON_TRACK -> stringResource(R.string.home_meal_status_on_track)
    }

@Composable
fun localizeActivitySubtitle(state: ActivityDashboardState): String =
    when {
        // hasWorkouts is checked first, so when it is false the default subtitle shows even if
        // workoutCount is nonzero. With workouts, a count of 1 uses the singular text and any
        // other count goes into the plural format.
        !state.hasWorkouts -> stringResource(R.string.home_activity_default_subtitle)
        state.workoutCount == 1 -> stringResource(R.string.home_activity_workouts_one)
        else -> stringResource(R.string.home_activity_workouts_many, state.workoutCount)
    }

@Composable
fun localizeStepsPeriod(period: StepsPeriod): String =
    when (period) {
        StepsPeriod.Today -> stringResource(R.string.home_steps_today)
        StepsPeriod.Week -> stringResource(R.string.home_steps_week)
        StepsPeriod.Month -> stringResource(R.string.home_steps_month)
    }

@Composable
fun localizeStepsPeriodSubtitle(period: StepsPeriod, englishSubtitle: String): String =
    when (period) {
        // For Today the caller's subtitle is returned untranslated; only Week and Month use the
        // fixed last-7 and last-30 strings.
        StepsPeriod.Today -> englishSubtitle
        StepsPeriod.Week -> stringResource(R.string.home_steps_last_7)
        StepsPeriod.Month -> stringResource(R.string.home_steps_last_30)
    }

/**
 * Unknown sources keep their English name.
 */
@Composable
fun localizeStepsSource(raw: String): String =
    when (raw) {
        "Health Connect" -> stringResource(R.string.home_steps_source_hc)
        "Apple Health" -> stringResource(R.string.home_steps_source_apple)
        else -> raw
    }

@Composable
fun localizeStepsActionTitle(isSyncing: Boolean, englishAction: String): String =
    when {
        // Syncing wins over any action text. Otherwise the exact default English action or a blank
        // one becomes the localized sync label, and any other action text is shown unchanged.
        isSyncing -> stringResource(R.string.home_steps_syncing)
        englishAction == "Sync from Health Connect" || englishAction.isBlank() -> stringResource(R.string.home_steps_sync)
        else -> englishAction
    }

/**
 * An unknown kind name is shown as given.
 */
@Composable
fun localizeMedPieTitle(kindName: String): String =
    when (kindName) {
        "Doses" -> stringResource(R.string.home_meds_pie_doses)
        "Today" -> stringResource(R.string.home_meds_pie_today)
        "Track" -> stringResource(R.string.home_meds_pie_track)
        "Course" -> stringResource(R.string.home_meds_pie_course)
        else -> kindName
    }

/**
 * The hint depends on the slice kind. "Doses" delegates to localizeMealTimingLabel, "Today"
 * compares doneCount with target, and "Track" follows onTrack. "Course" shows the count as plain
 * digits, or a dash when it is zero or below. Unknown kinds get an empty string.
 */
@Composable
fun localizeMedPieHint(
    kindName: String,
    doneCount: Int,
    target: Int,
    onTrack: Boolean,
    mealTimingLabel: String,
    courseCount: Int,
): String =
    when (kindName) {
        "Doses" -> localizeMealTimingLabel(mealTimingLabel)
        "Today" -> if (doneCount >= target) {
            // Reached when doneCount is at least target, so 3 of 3, 4 of 3, or any count against a
            // target of 0 reads as done.
            stringResource(R.string.home_meds_done_today)
        } else {
            // Reached while doneCount is below target, for example 2 of 3.
            stringResource(R.string.home_meds_remaining)
        }
        "Track" -> if (onTrack) stringResource(R.string.home_meds_on_track) else stringResource(R.string.home_meds_check_dose)
        "Course" -> if (courseCount > 0) courseCount.toString() else "—"
        else -> ""
    }

/**
 * "24h" and "Logs" both return the literal "24h" rather than a resource, and "Avg" and "Average"
 * share the average resource.
 */
@Composable
fun localizeInsulinPieTitle(kindName: String): String =
    when (kindName) {
        "Avg" -> stringResource(R.string.home_insulin_pie_avg)
        "Latest" -> stringResource(R.string.home_insulin_pie_latest)
        "24h" -> "24h"
        "Logs" -> "24h"
        "Average" -> stringResource(R.string.home_insulin_pie_avg)
        "Today" -> stringResource(R.string.home_insulin_pie_today)
        else -> kindName
    }
