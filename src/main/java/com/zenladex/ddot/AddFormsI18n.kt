/*
 * Turns the stored keys of the add-entry forms into display text from string resources, and
 * supplies their validation error messages. The Composable mappers match a known key and return
 * the resource text, or hand back the input unchanged when no key matches, so new or unexpected
 * values still show as raw text. The Context extensions at the end read error strings without
 * needing composition, so non-UI code holding a Context can call them.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.util.Locale

/**
 * The when has no else branch, so a new ReadingTimeUi value stops this from compiling until a
 * matching string resource branch is added here.
 */
@Composable
internal fun localizeFingerstickReadingTime(time: ReadingTimeUi): String = when (time) {
    ReadingTimeUi.Fasting -> stringResource(R.string.fingerstick_time_fasting)
    ReadingTimeUi.PostBreakfast -> stringResource(R.string.fingerstick_time_post_breakfast)
    ReadingTimeUi.PostLunch -> stringResource(R.string.fingerstick_time_post_lunch)
    ReadingTimeUi.PreLunch -> stringResource(R.string.fingerstick_time_pre_lunch)
    ReadingTimeUi.PreDinner -> stringResource(R.string.fingerstick_time_pre_dinner)
    ReadingTimeUi.PostDinner -> stringResource(R.string.fingerstick_time_post_dinner)
    ReadingTimeUi.Random -> stringResource(R.string.fingerstick_time_random)
    ReadingTimeUi.ThreeAm -> stringResource(R.string.fingerstick_time_3am)
}

/**
 * The match uses the trimmed key and is case-sensitive, but the fallback returns the untrimmed
 * original: " Lunch " gives the lunch resource, while "lunch" is returned as "lunch".
 */
@Composable
internal fun localizeDietMealLabel(englishKey: String): String =
    when (englishKey.trim()) {
        "Breakfast" -> stringResource(R.string.diet_meal_breakfast)
        "Lunch" -> stringResource(R.string.diet_meal_lunch)
        "Dinner" -> stringResource(R.string.diet_meal_dinner)
        "Snack" -> stringResource(R.string.diet_meal_snack)
        else -> englishKey
    }

@Composable
internal fun localizeExerciseTypeLabel(englishKey: String): String =
    when (englishKey.trim()) {
        "Walking" -> stringResource(R.string.exercise_type_walking)
        "Running" -> stringResource(R.string.exercise_type_running)
        "Cycling" -> stringResource(R.string.exercise_type_cycling)
        "Swimming" -> stringResource(R.string.exercise_type_swimming)
        "Gym" -> stringResource(R.string.exercise_type_gym)
        "Yoga" -> stringResource(R.string.exercise_type_yoga)
        else -> englishKey
    }

/**
 * Uppercasing with Locale.US keeps the match stable on any device locale, so "intermediate"
 * becomes "INTERMEDIATE" and reaches the intermediate resource, as "INTERMEDIATE_ACTING" does.
 * Unknown values come back with their original casing.
 */
@Composable
internal fun localizeInsulinInjectionTypeChip(apiValue: String): String =
    when (apiValue.uppercase(Locale.US)) {
        "RAPID_ACTING" -> stringResource(R.string.home_insulin_type_rapid)
        "RAPID_ACTING_INHALED" -> stringResource(R.string.home_insulin_type_rapid_inhaled)
        "LONG_ACTING" -> stringResource(R.string.home_insulin_type_long)
        "ULTRA_LONG_ACTING" -> stringResource(R.string.home_insulin_type_ultra_long)
        "INTERMEDIATE_ACTING", "INTERMEDIATE" -> stringResource(R.string.home_insulin_type_intermediate)
        "SHORT_ACTING" -> stringResource(R.string.home_insulin_type_short)
        "PREMIXED" -> stringResource(R.string.home_insulin_type_premixed)
        "BASAL" -> stringResource(R.string.home_insulin_type_basal)
        "BOLUS" -> stringResource(R.string.home_insulin_type_bolus)
        else -> apiValue
    }

/**
 * Unlike the diet and exercise mappers, the input is not trimmed, so " TABLET" falls through and
 * is returned unchanged.
 */
@Composable
internal fun localizeMedicationFormLabel(apiValue: String): String =
    when (apiValue.uppercase(Locale.US)) {
        "TABLET" -> stringResource(R.string.meds_form_tablet)
        "CAPSULE" -> stringResource(R.string.meds_form_capsule)
        "INJECTION" -> stringResource(R.string.meds_form_injection)
        "LIQUID" -> stringResource(R.string.meds_form_liquid)
        else -> apiValue
    }

/**
 * Each of these reads one resource from the receiver Context, so the text follows the locale of
 * that Context.
 */
fun Context.dietErrorNeedItem(): String = getString(R.string.diet_error_need_item)

fun Context.exerciseErrorDuration(): String = getString(R.string.exercise_error_duration)

fun Context.insulinErrorName(): String = getString(R.string.insulin_error_name)

fun Context.insulinErrorDose(): String = getString(R.string.insulin_error_dose)

fun Context.insulinErrorSave(): String = getString(R.string.insulin_error_save)

fun Context.medsErrorName(): String = getString(R.string.meds_error_name)

fun Context.medsErrorStrength(): String = getString(R.string.meds_error_strength)

fun Context.medsErrorDosage(): String = getString(R.string.meds_error_dosage)

fun Context.medsErrorTime(): String = getString(R.string.meds_error_time)

fun Context.medsErrorEndDate(): String = getString(R.string.meds_error_end_date)
