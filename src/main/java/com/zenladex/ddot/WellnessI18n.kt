/*
 * Composable helpers that turn wellness-screen values (counts, fixed English labels, option tokens
 * and numeric scores) into localized text by choosing a string resource. Most of them compare the
 * input to a fixed set of values and return the input unchanged, or a given fallback, when nothing
 * matches. Count helpers treat zero and one as special cases and pass any other count into a
 * format string. Mood, urine and bowel tokens are first normalized, then passed to
 * localizeWellnessOptionLabel with a title-cased fallback from formatTokenFallback. Every helper
 * calls stringResource, so each must run inside a composition.
 */
package com.zenladex.ddot

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.util.Locale

/**
 * Zero and one get their own resources; any other count, including a negative one, is passed as
 * the argument of the many-logs format.
 */
@Composable
fun localizeWellnessLogs24h(count: Int): String =
    when {
        count == 0 -> stringResource(R.string.wellness_logs_none_24h)
        count == 1 -> stringResource(R.string.wellness_logs_one_24h)
        else -> stringResource(R.string.wellness_logs_many_24h, count)
    }
// Maps the English subtitles produced elsewhere to their localized resources; unknown text is returned unchanged.
@Composable
fun localizeLogsSubtitleEnglish(english: String): String {
    // Both patterns are anchored and run on trimmed text, so they only match a whole line of
    // digits plus the exact English phrase; a digit run beyond Int range would make toInt throw
    // NumberFormatException.
    val logs = Regex("^(\\d+) logs in the last 24 hours$").matchEntire(english.trim())
    val movements = Regex("^(\\d+) movements in the last 24 hours$").matchEntire(english.trim())
    // The exact-phrase branches compare the text as given, not trimmed, and the zero and one
    // phrases are checked before the digit patterns. For example, "1 log in the last 24 hours"
    // hits the singular branch, while "1 logs in the last 24 hours" falls through to the plural
    // pattern.
    return when {
        english == "No logs in the last 24 hours" -> stringResource(R.string.wellness_logs_none_24h)
        english == "1 log in the last 24 hours" -> stringResource(R.string.wellness_logs_one_24h)
        // For "12 logs in the last 24 hours" the captured group is "12", so the many-logs format
        // receives 12.
        logs != null -> stringResource(R.string.wellness_logs_many_24h, logs.groupValues[1].toInt())
        english == "No movements in the last 24 hours" -> stringResource(R.string.wellness_movements_none_24h)
        english == "1 movement in the last 24 hours" -> stringResource(R.string.wellness_movements_one_24h)
        movements != null -> stringResource(R.string.wellness_movements_many_24h, movements.groupValues[1].toInt())
        // The bare period label has its own resource; any other text, including phrases with
        // surrounding spaces that failed the exact checks, is returned unchanged.
        english == "Last 24 hours" -> stringResource(R.string.wellness_last_24_hours)
        else -> english
    }
}

/**
 * This mirrors localizeWellnessLogs24h but uses the movement resources.
 */
@Composable
fun localizeWellnessMovements24h(count: Int): String =
    when {
        count == 0 -> stringResource(R.string.wellness_movements_none_24h)
        count == 1 -> stringResource(R.string.wellness_movements_one_24h)
        else -> stringResource(R.string.wellness_movements_many_24h, count)
    }

/**
 * Unlike the log subtitle, a zero count shows the plain last-24-hours label rather than a no-logs
 * message, while one and more reuse the log resources.
 */
@Composable
fun localizeWellnessRecoverySubtitle(count: Int): String =
    when {
        count == 0 -> stringResource(R.string.wellness_last_24_hours)
        count == 1 -> stringResource(R.string.wellness_logs_one_24h)
        else -> stringResource(R.string.wellness_logs_many_24h, count)
    }

/**
 * Matching is case-sensitive on the trimmed value, but a miss returns the original untrimmed raw
 * string.
 */
@Composable
fun localizeWellnessStatusChip(raw: String): String =
    when (raw.trim()) {
        "Needs care" -> stringResource(R.string.wellness_status_needs_care)
        "Monitor" -> stringResource(R.string.wellness_status_monitor)
        "Looking good" -> stringResource(R.string.wellness_status_looking_good)
        "Needs rest" -> stringResource(R.string.wellness_status_needs_rest)
        "Needs attention" -> stringResource(R.string.wellness_status_needs_attention)
        "Mild today" -> stringResource(R.string.wellness_status_mild_today)
        "Log your day" -> stringResource(R.string.wellness_recovery_praise_log)
        "Room to recover" -> stringResource(R.string.wellness_recovery_praise_room)
        "Solid day" -> stringResource(R.string.wellness_recovery_praise_solid)
        "Great job!" -> stringResource(R.string.wellness_recovery_praise_great)
        else -> raw
    }

/**
 * "Log your day" maps to an action resource here, while the status-chip helper maps the same text
 * to a recovery praise resource.
 */
@Composable
fun localizeWellnessActionTitle(raw: String): String =
    when (raw.trim()) {
        "Log sleep" -> stringResource(R.string.wellness_action_log_sleep)
        "Log recovery" -> stringResource(R.string.wellness_action_log_recovery)
        "Update BMI" -> stringResource(R.string.wellness_action_update_bmi)
        "Log your day" -> stringResource(R.string.wellness_action_log_your_day)
        "Log mood" -> stringResource(R.string.wellness_action_log_mood)
        "Log your mood" -> stringResource(R.string.wellness_action_log_your_mood)
        "Log stool" -> stringResource(R.string.wellness_action_log_stool)
        "Log urine" -> stringResource(R.string.wellness_action_log_urine)
        "Log cycle" -> stringResource(R.string.wellness_action_log_cycle)
        "Log symptoms" -> stringResource(R.string.wellness_action_log_symptoms)
        "Log your night" -> stringResource(R.string.wellness_action_log_night)
        "Log your symptoms" -> stringResource(R.string.wellness_action_log_your_symptoms)
        else -> raw
    }

@Composable
fun localizeBmiCategory(raw: String): String {
    // The trimmed original is kept only for lowercasing; the else branch still returns the
    // untrimmed raw.
    val t = raw.trim()
    // Lowercasing with Locale.US keeps the key stable on every device locale, so "Normal Weight"
    // becomes "normal weight" in any language setting.
    val key = t.lowercase(Locale.US)
    // An empty input or the no-reading placeholder, in any case, shows the generic your-health
    // label instead of a category.
    if (key.isBlank() || key == "no reading yet") {
        return stringResource(R.string.wellness_bmi_your_health)
    }
    // Several spellings collapse onto the healthy resource: "Healthy", "normal" and "NORMAL
    // WEIGHT" all give the same text.
    return when (key) {
        in setOf("underweight") -> stringResource(R.string.wellness_bmi_category_underweight)
        in setOf("healthy weight", "healthy", "normal", "normal weight") ->
            stringResource(R.string.wellness_bmi_category_healthy)
        in setOf("overweight") -> stringResource(R.string.wellness_bmi_category_overweight)
        in setOf("obese") -> stringResource(R.string.wellness_bmi_category_obese)
        else -> raw
    }
}

@Composable
fun localizeBmiSentenceLabel(raw: String): String {
    // The category is resolved before the check below; in both cases the check catches, the
    // category helper has already returned the your-health resource.
    val inner = localizeBmiCategory(raw)
    // The check runs on the untrimmed raw; "  No reading yet  " fails it, but inner already holds
    // the your-health text, so the result is the same.
    return if (raw.isBlank() || raw.equals("No reading yet", ignoreCase = true)) {
        stringResource(R.string.wellness_bmi_your_health)
    } else {
        inner
    }
}

@Composable
fun localizeBmiMeasurement(english: String): String {
    val t = english.trim()
    // An empty input or the em dash placeholder is returned trimmed and is never formatted.
    if (t.isBlank() || t == "—") return t
    // The number and unit may be separated by spaces and the unit can be in any case, so "72 kg",
    // "72kg" and "72 KG" all pass 72 to the weight format.
    Regex("^(\\d+)\\s*kg$", RegexOption.IGNORE_CASE).matchEntire(t)?.let { m ->
        return stringResource(R.string.wellness_weight_kg, m.groupValues[1].toInt())
    }
    // Only whole numbers match; "172.5 cm" fails both patterns and the untrimmed input is
    // returned.
    Regex("^(\\d+)\\s*cm$", RegexOption.IGNORE_CASE).matchEntire(t)?.let { m ->
        return stringResource(R.string.wellness_height_cm, m.groupValues[1].toInt())
    }
    return english
}

@Composable
fun localizeBpClass(raw: String): String =
    when (raw.trim()) {
        "Normal" -> stringResource(R.string.wellness_bp_class_normal)
        "Elevated" -> stringResource(R.string.wellness_bp_class_elevated)
        "High" -> stringResource(R.string.wellness_bp_class_high)
        else -> raw
    }

@Composable
fun localizeSleepQualityLabel(raw: String): String =
    when (raw.trim()) {
        "Excellent" -> stringResource(R.string.wellness_sleep_quality_excellent)
        "Good" -> stringResource(R.string.wellness_sleep_quality_good)
        "Fair" -> stringResource(R.string.wellness_sleep_quality_fair)
        "Needs rest" -> stringResource(R.string.wellness_status_needs_rest)
        else -> raw
    }

/**
 * Ids are compared exactly, with no trimming or case folding, so "Deep" is returned unchanged.
 */
@Composable
fun localizeSleepStageName(id: String): String =
    when (id) {
        "light" -> stringResource(R.string.wellness_sleep_stage_light)
        "deep" -> stringResource(R.string.wellness_sleep_stage_deep)
        "rem" -> stringResource(R.string.wellness_sleep_stage_rem)
        "awake" -> stringResource(R.string.wellness_sleep_stage_awake)
        else -> id
    }

/**
 * kindName is compared with upper-case names; any other name yields an empty string.
 */
@Composable
fun localizeSleepDetailHint(kindName: String, state: SleepDashboardState): String =
    when (kindName) {
        "DURATION" -> when {
            // The thresholds are in minutes: 420 or more is seven hours, 360 to 419 is six hours
            // or more, so 400 minutes gives the okay hint.
            state.durationMinutes >= 420 -> stringResource(R.string.wellness_sleep_hint_solid)
            state.durationMinutes >= 360 -> stringResource(R.string.wellness_sleep_hint_okay)
            else -> stringResource(R.string.wellness_sleep_hint_too_short)
        }
        "DEEP" -> when {
            // The deep-sleep percentage is banded at 20 and 15; for example, 18 gives the fair
            // hint and 14 gives the low hint.
            state.deepPercent >= 20 -> stringResource(R.string.wellness_sleep_hint_good_deep)
            state.deepPercent >= 15 -> stringResource(R.string.wellness_sleep_hint_fair_deep)
            else -> stringResource(R.string.wellness_sleep_hint_low_deep)
        }
        "QUALITY" -> localizeSleepQualityLabel(state.qualityLabel)
        "WAKEUPS" -> when (state.nightWakeupsCount) {
            0 -> stringResource(R.string.wellness_sleep_hint_uninterrupted)
            1 -> stringResource(R.string.wellness_sleep_hint_light_disrupt)
            else -> stringResource(R.string.wellness_sleep_hint_restless)
        }
        else -> ""
    }

/**
 * Only a count of exactly one uses the singular resource; zero goes through the many format with
 * 0.
 */
@Composable
fun localizeWakeupsText(count: Int): String =
    if (count == 1) stringResource(R.string.wellness_times_one) else stringResource(R.string.wellness_times_many, count)

@Composable
fun localizeGenderDisplay(gender: String?): String? {
    // A null or all-space gender becomes an empty string, so the function returns null rather than
    // a label.
    val raw = gender?.trim().orEmpty()
    if (raw.isBlank()) return null
    // Short codes and enum-style names are matched in upper case; anything else gets a second pass
    // in lower case for spelled-out phrases such as "Prefer not to say", and unmatched text is
    // returned trimmed.
    return when (raw.uppercase(Locale.US)) {
        "M", "MALE" -> stringResource(R.string.wellness_gender_male)
        "F", "FEMALE" -> stringResource(R.string.wellness_gender_female)
        "OTHER" -> stringResource(R.string.wellness_gender_other)
        "PREFER_NOT_SAY" -> stringResource(R.string.wellness_gender_prefer_not)
        else -> when (raw.lowercase(Locale.US)) {
            "male" -> stringResource(R.string.wellness_gender_male)
            "female" -> stringResource(R.string.wellness_gender_female)
            "other" -> stringResource(R.string.wellness_gender_other)
            "prefer not to say" -> stringResource(R.string.wellness_gender_prefer_not)
            else -> raw
        }
    }
}

@Composable
fun localizeProfileHeadline(ui: ProfileHeadlineUi): String? {
    // genderCode wins whenever it is non-null, even if blank; a blank code yields null and the
    // free-text gender is not consulted.
    val genderLabel = localizeGenderDisplay(ui.genderCode ?: ui.gender)
    val age = ui.ageYears
    // A gender label plus an age uses the combined format, for example "Female" with 34; either
    // value alone uses its own form, and with neither, the stored headline is returned, which may
    // be null.
    return when {
        !genderLabel.isNullOrBlank() && age != null ->
            stringResource(R.string.wellness_headline_gender_age, genderLabel, age)
        !genderLabel.isNullOrBlank() -> genderLabel
        age != null -> stringResource(R.string.wellness_years_old, age)
        else -> ui.headline
    }
}

/**
 * Ids must already be normalized lower-case keys; callers below build them from raw tokens, and
 * unmatched ids return the caller's fallback.
 */
@Composable
fun localizeWellnessOptionLabel(id: String, fallback: String): String =
    when (id) {
        "watery" -> stringResource(R.string.wellness_opt_watery)
        "loose" -> stringResource(R.string.wellness_opt_loose)
        "soft" -> stringResource(R.string.wellness_opt_soft_balls)
        "hard" -> stringResource(R.string.wellness_opt_hard_firm)
        "sad" -> stringResource(R.string.wellness_opt_sad)
        "no" -> stringResource(R.string.wellness_no)
        "happy" -> stringResource(R.string.wellness_opt_happy)
        "medium" -> stringResource(R.string.wellness_opt_medium)
        "light_yellow" -> stringResource(R.string.wellness_opt_light_yellow)
        "yellow" -> stringResource(R.string.wellness_opt_yellow)
        "clear" -> stringResource(R.string.wellness_opt_clear)
        "heavy" -> stringResource(R.string.wellness_opt_heavy)
        "anxious" -> stringResource(R.string.wellness_opt_anxious)
        "none" -> stringResource(R.string.wellness_none)
        "overwhelmed" -> stringResource(R.string.wellness_opt_overwhelmed)
        "high" -> stringResource(R.string.wellness_opt_high)
        "irritable" -> stringResource(R.string.wellness_opt_irritable)
        "very_heavy" -> stringResource(R.string.wellness_opt_very_heavy)
        "light" -> stringResource(R.string.wellness_opt_light)
        "junk_food" -> stringResource(R.string.wellness_opt_junk_food)
        "pellet_like" -> stringResource(R.string.wellness_opt_pellet_like)
        "spicy" -> stringResource(R.string.wellness_opt_spicy)
        "dark_yellow" -> stringResource(R.string.wellness_opt_dark_yellow)
        "salty" -> stringResource(R.string.wellness_opt_salty)
        "sweet" -> stringResource(R.string.wellness_opt_sweet)
        "brown" -> stringResource(R.string.wellness_opt_brown)
        "dark_brown" -> stringResource(R.string.wellness_opt_dark_brown)
        "sweet_fruity" -> stringResource(R.string.wellness_opt_sweet_fruity)
        "cloudy" -> stringResource(R.string.wellness_opt_cloudy)
        "ammonia" -> stringResource(R.string.wellness_opt_ammonia)
        "low" -> stringResource(R.string.wellness_opt_low)
        "foul" -> stringResource(R.string.wellness_opt_foul)
        "calm" -> stringResource(R.string.wellness_opt_calm)
        "pale" -> stringResource(R.string.wellness_opt_pale)
        "neutral" -> stringResource(R.string.wellness_opt_neutral)
        "yes" -> stringResource(R.string.wellness_yes)
        "strong" -> stringResource(R.string.wellness_opt_strong)
        "spotting" -> stringResource(R.string.wellness_opt_spotting)
        "green" -> stringResource(R.string.wellness_opt_green)
        "black" -> stringResource(R.string.wellness_opt_black)
        "amber" -> stringResource(R.string.wellness_opt_amber)
        "red" -> if (fallback.contains("pink", ignoreCase = true)) stringResource(R.string.wellness_opt_red_pink) else stringResource(R.string.wellness_opt_red)
        "orange" -> stringResource(R.string.wellness_opt_orange)
        "normal" -> stringResource(R.string.wellness_opt_normal)
        "other" -> stringResource(R.string.wellness_opt_other)
        else -> fallback
    }

/**
 * Saving takes precedence, so a save in progress shows the saving label even when there are
 * changes.
 */
@Composable
fun localizeWellnessSaveLabel(saving: Boolean, hasChanges: Boolean = false): String =
    when {
        saving -> stringResource(R.string.wellness_saving)
        hasChanges -> stringResource(R.string.wellness_save_changes)
        else -> stringResource(R.string.wellness_save_data)
    }

@Composable
fun localizeMoodToken(token: String?): String {
    // A null or blank token shows an em dash instead of looking up a label.
    val t = token?.trim()?.takeIf { it.isNotBlank() } ?: return "—"
    // Hyphens and spaces both become underscores, so "Very-Heavy" becomes "very_heavy"; the
    // fallback comes from the trimmed token, not the key.
    return localizeWellnessOptionLabel(t.lowercase(Locale.US).replace('-', '_').replace(' ', '_'), formatTokenFallback(t))
}

@Composable
fun localizeUrineOrBowelToken(token: String?): String {
    val t = token?.trim()?.takeIf { it.isNotBlank() } ?: return "—"
    // Unlike the mood helper, hyphens are kept, so only spaces turn into underscores: "dark
    // yellow" becomes "dark_yellow".
    return localizeWellnessOptionLabel(t.lowercase(Locale.US).replace(' ', '_'), formatTokenFallback(t))
}

// Collapses the various consistency spellings onto the shared option labels.
@Composable
fun localizeBowelConsistencyLabel(token: String?): String {
    val t = token?.trim()?.takeIf { it.isNotBlank() } ?: return "—"
    // The key is lowercased with spaces turned into underscores, so "Watery no solids" becomes
    // "watery_no_solids".
    val key = t.lowercase(Locale.US).replace(' ', '_')
    // These groups are checked before the shared option labels, so here "hard" maps to the
    // lumpy-sausage label and "loose" to the fluffy label rather than the option labels for those
    // ids.
    return when (key) {
        "pellet", "pellets", "separate_hard_lumps", "pellet_like" -> stringResource(R.string.wellness_opt_pellet_like)
        "sausage_shaped_but_lumpy", "firm", "hard" -> stringResource(R.string.wellness_opt_sausage_lumpy)
        "sausage_shaped", "smooth_soft", "formed", "normal" -> stringResource(R.string.wellness_opt_smooth_soft)
        "soft", "soft_balls" -> stringResource(R.string.wellness_opt_soft_balls)
        "fluffy", "loose" -> stringResource(R.string.wellness_opt_fluffy)
        "watery_no_solids", "watery", "diarrhea" -> stringResource(R.string.wellness_opt_watery_no_solids)
        else -> localizeWellnessOptionLabel(key, formatTokenFallback(t))
    }
}

// Turns a raw token such as "dark_yellow" into "Dark Yellow".
private fun formatTokenFallback(raw: String): String =
    raw.replace('_', ' ')
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { it.replaceFirstChar { ch -> ch.titlecase(Locale.US) } }

/**
 * More than seven hours gives too much work, four to seven inclusive gives healthy, and anything
 * lower, including zero, gives light; for example, 7 is healthy and 8 is too much.
 */
@Composable
fun localizeRecoveryWorkHint(hours: Int): String {
    return when {
        hours > 7 -> stringResource(R.string.wellness_recovery_hint_too_much_work)
        hours >= 4 -> stringResource(R.string.wellness_recovery_hint_healthy_work)
        else -> stringResource(R.string.wellness_recovery_hint_light_work)
    }
}

/**
 * The bands are 8 or more, 5 to 7, 3 to 4, and below 3; for example, 5 hours gives the
 * sitting-high hint.
 */
@Composable
fun localizeRecoverySittingHint(hours: Int): String =
    when {
        hours >= 8 -> stringResource(R.string.wellness_recovery_hint_too_much_sitting)
        hours >= 5 -> stringResource(R.string.wellness_recovery_hint_sitting_high)
        hours >= 3 -> stringResource(R.string.wellness_recovery_hint_moderate_sitting)
        else -> stringResource(R.string.wellness_recovery_hint_good_movement)
    }

/**
 * Intake counts as on track once it reaches 70 percent of the goal; with the default goal of 4.0
 * the cut is 2.8, so 2.8 is on track and 2.7 is below goal.
 */
@Composable
fun localizeRecoveryWaterHint(intake: Double, goal: Double = 4.0): String {
    return if (intake >= goal * 0.7) {
        stringResource(R.string.wellness_recovery_hint_on_track)
    } else {
        stringResource(R.string.wellness_recovery_hint_below_goal)
    }
}

/**
 * Scores up to 6 count as managed and 7 or more as elevated.
 */
@Composable
fun localizeRecoveryMentalHint(score: Int): String =
    if (score <= 6) {
        stringResource(R.string.wellness_recovery_hint_managed)
    } else {
        stringResource(R.string.wellness_recovery_hint_elevated)
    }

/**
 * A null value shows an em dash rather than yes or no.
 */
@Composable
fun localizeYesNo(value: Boolean?): String =
    when (value) {
        true -> stringResource(R.string.wellness_yes)
        false -> stringResource(R.string.wellness_no)
        null -> "—"
    }

/**
 * False reuses the plain no label, while true uses the started label.
 */
@Composable
fun localizePeriodStarted(value: Boolean?): String =
    when (value) {
        true -> stringResource(R.string.wellness_started)
        false -> stringResource(R.string.wellness_no)
        null -> "—"
    }

/**
 * The singular case ignores total; total only feeds the many format, with count first, for example
 * 3 and 10.
 */
@Composable
fun localizeWellnessLogCountSubtitle(count: Int, total: Int, emptyRes: Int): String =
    when {
        count == 0 -> stringResource(emptyRes)
        count == 1 -> stringResource(R.string.wellness_logs_one_recorded)
        else -> stringResource(R.string.wellness_logs_many_recorded, count, total)
    }

/**
 * This is the same as the subtitle variant, but the many format takes only the count.
 */
@Composable
fun localizeWellnessLogCountOnly(count: Int, emptyRes: Int): String =
    when {
        count == 0 -> stringResource(emptyRes)
        count == 1 -> stringResource(R.string.wellness_logs_one_recorded)
        else -> stringResource(R.string.wellness_logs_many_recorded_only, count)
    }

/**
 * Zero shows the bowel empty-state title rather than a caller-supplied resource.
 */
@Composable
fun localizeWellnessMovementCountSubtitle(count: Int): String =
    when {
        count == 0 -> stringResource(R.string.wellness_bowel_empty_title)
        count == 1 -> stringResource(R.string.wellness_movements_one_recorded)
        else -> stringResource(R.string.wellness_movements_many_recorded, count)
    }

@Composable
fun localizeWellnessReadingCountSubtitle(count: Int, total: Int, emptyRes: Int): String =
    when {
        count == 0 -> stringResource(emptyRes)
        count == 1 -> stringResource(R.string.wellness_readings_one_recorded)
        else -> stringResource(R.string.wellness_readings_many_recorded, count, total)
    }

@Composable
fun localizeWellnessReadingCountOnly(count: Int, emptyRes: Int): String =
    when {
        count == 0 -> stringResource(emptyRes)
        count == 1 -> stringResource(R.string.wellness_readings_one_recorded)
        else -> stringResource(R.string.wellness_readings_many_recorded_only, count)
    }

/**
 * A higher score means less comfort: 7 or more is low, 4 to 6 is fair, and anything lower is good.
 */
@Composable
fun localizeSymptomsComfort(score: Int): String =
    when {
        score >= 7 -> stringResource(R.string.wellness_comfort_low)
        score >= 4 -> stringResource(R.string.wellness_comfort_fair)
        else -> stringResource(R.string.wellness_comfort_good)
    }

@Composable
fun localizeBowelOverallStatus(raw: String): String =
    when (raw.trim()) {
        "High" -> stringResource(R.string.wellness_bowel_status_high)
        "Normal" -> stringResource(R.string.wellness_bowel_status_normal)
        "Review" -> stringResource(R.string.wellness_bowel_status_review)
        "Severe" -> stringResource(R.string.wellness_bowel_status_severe)
        else -> raw
    }

@Composable
fun localizeUrineHydrationHint(ok: Boolean): String =
    if (ok) {
        stringResource(R.string.wellness_urine_hint_normal)
    } else {
        stringResource(R.string.wellness_urine_hint_check)
    }

/**
 * The kilograms are passed unrounded; the resource's format string decides how many decimals
 * appear.
 */
@Composable
fun localizeWeightKg1(kg: Double): String =
    stringResource(R.string.wellness_weight_kg_1, kg)

@Composable
fun localizeHeightCm0(cm: Double): String =
    stringResource(R.string.wellness_height_cm_0, cm)

/**
 * Any non-blank message is shown verbatim, without translation; only a null or blank one falls
 * back to the given resource.
 */
@Composable
fun localizeWellnessLoadError(raw: String?, fallbackRes: Int): String =
    raw?.takeIf { it.isNotBlank() } ?: stringResource(fallbackRes)

/**
 * Only the today flag is localized; other days show the caller's formatted date.
 */
@Composable
fun localizeWellnessDayLabel(today: Boolean, formattedDate: String): String =
    if (today) stringResource(R.string.wellness_chip_today) else formattedDate

/**
 * A null, blank or "MANUAL" source, in any case, shows the manual-reading label.
 */
@Composable
fun localizeManualReadingSource(source: String?): String {
    val raw = source?.trim().orEmpty()
    if (raw.isBlank() || raw.equals("MANUAL", ignoreCase = true)) {
        return stringResource(R.string.wellness_manual_reading)
    }
    // Only a lowercase first letter is capitalized, so "watch" becomes "Watch", and the rest of
    // the text keeps its case.
    return raw.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
}
