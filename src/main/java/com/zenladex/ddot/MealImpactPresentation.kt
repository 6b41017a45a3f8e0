/*
 * Turns nutrition summary and meal list DTOs from the API into UI models for the meal impact
 * screens. Nutrient rows go through resolveNutrientRows, which orders the summary's rows or builds
 * them from flat fields, then fills consumed amounts from meal totals when the summary has none.
 * Each row then goes through toNutrientUi to get labels, colours, ring progress and captions. Meal
 * cards come from toMealUi, which uses resolveGlucoseImpact for the pending state and label. The
 * object holds no mutable state, and every function depends only on its arguments.
 */
package com.zenladex.ddot

import androidx.compose.ui.graphics.Color
import com.zenladex.ddot.api.models.GlucoseImpactClassification
import com.zenladex.ddot.api.models.NutrientDisplayTone
import com.zenladex.ddot.api.models.NutrientStatus
import com.zenladex.ddot.api.models.NutritionDayNutrientRowDto
import com.zenladex.ddot.api.models.NutritionDaySummaryResponse
import com.zenladex.ddot.api.models.NutritionMealListItemDto
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Presentation mapping for the meal impact screens: nutrient rows, glucose impact and meal cards.
 */
object MealImpactPresentation {

    /**
     * Canonical keys in display order; orderedFromSummary uses this list to pick and sort summary
     * rows, so a key missing from it is never shown even if the server sends it.
     */
    val nutrientOrder = listOf("CALORIES", "PROTEIN", "FIBRE", "CARBOHYDRATES", "FAT")

    /**
     * Collapses case and spelling variants into one canonical key, e.g. "fiber" or "Fibre" become
     * "FIBRE"; unrecognised keys are only uppercased ("sodium" becomes "SODIUM"). displayTone and
     * the palette and label lookups compare against these canonical forms.
     */
    fun normalizeNutrientKey(key: String): String = when (key.uppercase(Locale.US)) {
        "CALORIES", "CALORIE", "KCAL", "ENERGY" -> "CALORIES"
        "PROTEIN", "PROTEINS" -> "PROTEIN"
        "FIBRE", "FIBER" -> "FIBRE"
        "CARBOHYDRATES", "CARBOHYDRATE", "CARBS", "CARB" -> "CARBOHYDRATES"
        "FAT", "FATS" -> "FAT"
        else -> key.uppercase(Locale.US)
    }

    /**
     * Unknown keys come back exactly as passed, not uppercased, so "sodium" stays "sodium".
     */
    fun shortLabel(key: String): String =
        when (normalizeNutrientKey(key)) {
            "CALORIES" -> "Cals"
            "PROTEIN" -> "Protein"
            "FIBRE" -> "Fibre"
            "CARBOHYDRATES" -> "Carbs"
            "FAT" -> "Fat"
            else -> key
        }

    /**
     * valueOf throws on a name that is not an enum constant; runCatching turns that, like a null
     * input, into NO_DATA. For example "met" becomes MET and "pending" becomes NO_DATA.
     */
    fun parseStatus(raw: String?): NutrientStatus =
        runCatching { NutrientStatus.valueOf((raw ?: "NO_DATA").uppercase(Locale.US)) }.getOrDefault(NutrientStatus.NO_DATA)

    /**
     * Same fallback pattern as parseStatus: null or unrecognised tone names become NEUTRAL.
     */
    fun parseTone(raw: String?): NutrientDisplayTone =
        runCatching { NutrientDisplayTone.valueOf((raw ?: "NEUTRAL").uppercase(Locale.US)) }.getOrDefault(NutrientDisplayTone.NEUTRAL)

    /**
     * Matching is case-insensitive and accepts alias names as well as the enum names, so
     * "glucose_friendly" maps to MAINTAINED and "lower_spike" to MILD_SPIKE. Null, blank or any
     * other text ends as UNKNOWN.
     */
    fun parseClassification(raw: String?): GlucoseImpactClassification =
        when ((raw ?: "").lowercase(Locale.US)) {
            "glucose_friendly", "maintained" -> GlucoseImpactClassification.MAINTAINED
            "lower_spike", "mild_spike" -> GlucoseImpactClassification.MILD_SPIKE
            "moderate_spike" -> GlucoseImpactClassification.MODERATE_SPIKE
            "high_spike" -> GlucoseImpactClassification.HIGH_SPIKE
            else -> when ((raw ?: "").uppercase(Locale.US)) {
                "MAINTAINED" -> GlucoseImpactClassification.MAINTAINED
                "MILD_SPIKE" -> GlucoseImpactClassification.MILD_SPIKE
                "MODERATE_SPIKE" -> GlucoseImpactClassification.MODERATE_SPIKE
                "HIGH_SPIKE" -> GlucoseImpactClassification.HIGH_SPIKE
                else -> GlucoseImpactClassification.UNKNOWN
            }
        }

    fun classificationAccent(classification: GlucoseImpactClassification): Color =
        when (classification) {
            GlucoseImpactClassification.MAINTAINED -> Color(0xFF1F9E61)
            GlucoseImpactClassification.MILD_SPIKE -> Color(0xFFED941A)
            GlucoseImpactClassification.MODERATE_SPIKE -> Color(0xFFEB6630)
            GlucoseImpactClassification.HIGH_SPIKE -> Color(0xFFDB4738)
            GlucoseImpactClassification.UNKNOWN -> Color(0xFF737A8A)
        }

    fun mealTypeAccent(mealType: String): Color =
        when (mealType.uppercase(Locale.US)) {
            "BREAKFAST" -> Color(0xFFEB731F)
            "LUNCH" -> Color(0xFF1F9E61)
            "DINNER" -> Color(0xFF5973EB)
            else -> Color(0xFF8C949E)
        }

    /**
     * Returns the accent, a two-stop gradient and a soft fill, which toNutrientUi reads as first,
     * second and third. The soft fill is the accent at 0.14 alpha, or 0.12 for the fallback.
     */
    fun nutrientPalette(key: String): Triple<Color, List<Color>, Color> =
        when (normalizeNutrientKey(key)) {
            "CALORIES" -> Triple(
                Color(0xFFFF6B47),
                listOf(Color(0xFFFFB861), Color(0xFFFA5238)),
                Color(0xFFFF6B47).copy(alpha = 0.14f),
            )
            "PROTEIN" -> Triple(
                Color(0xFF9E52F5),
                listOf(Color(0xFFD18CFF), Color(0xFF7A38EB)),
                Color(0xFF9E52F5).copy(alpha = 0.14f),
            )
            "FIBRE" -> Triple(
                Color(0xFF2EB86B),
                listOf(Color(0xFF7AEB94), Color(0xFF14945C)),
                Color(0xFF2EB86B).copy(alpha = 0.14f),
            )
            "CARBOHYDRATES" -> Triple(
                Color(0xFFFA9E14),
                listOf(Color(0xFFFFDB59), Color(0xFFF57A0F)),
                Color(0xFFFA9E14).copy(alpha = 0.14f),
            )
            "FAT" -> Triple(
                Color(0xFF2E94FA),
                listOf(Color(0xFF73D1FF), Color(0xFF1F6BEB)),
                Color(0xFF2E94FA).copy(alpha = 0.14f),
            )
            else -> Triple(
                Color(0xFF737A8A),
                listOf(Color(0xFFB8BDC7), Color(0xFF737A8A)),
                Color(0xFF737A8A).copy(alpha = 0.12f),
            )
        }

    fun toneAccent(tone: NutrientDisplayTone): Color =
        when (tone) {
            NutrientDisplayTone.POSITIVE -> Color(0xFF1F9E61)
            NutrientDisplayTone.CAUTION -> Color(0xFFFAB82E)
            NutrientDisplayTone.NEGATIVE -> Color(0xFFEB6630)
            NutrientDisplayTone.NEUTRAL -> Color(0xFF737A8A)
        }

    fun statusLabel(status: NutrientStatus): String =
        when (status) {
            NutrientStatus.NO_DATA -> "No data"
            NutrientStatus.LOW -> "Low"
            NutrientStatus.ON_TRACK -> "On Track"
            NutrientStatus.ALMOST_THERE -> "Almost There"
            NutrientStatus.MET -> "Met"
            NutrientStatus.EXCEEDED -> "Exceeded"
        }

    /**
     * Values within 0.05 of a whole number print as integers: 12.04 gives "12", 12.96 gives "13"
     * and 12.06 gives "12.1". Locale.US keeps the decimal point a dot. roundToInt throws on NaN.
     */
    fun consumedText(value: Double): String =
        if (abs(value - value.roundToInt()) < 0.05) value.roundToInt().toString()
        else String.format(Locale.US, "%.1f", value)

    /**
     * Uses the same 0.05 rule as consumedText: 7.0 gives "7/10" and 7.4 gives "7.4/10".
     */
    fun formattedMealScore(score: Double): String =
        if (abs(score - score.roundToInt()) < 0.05) "${score.roundToInt()}/10"
        else String.format(Locale.US, "%.1f/10", score)

    /**
     * Underscores become spaces and each word gets an upper-case first letter, so "MORNING_SNACK"
     * becomes "Morning Snack".
     */
    fun formattedMealType(mealType: String): String =
        mealType.lowercase(Locale.US).replace('_', ' ').split(' ').joinToString(" ") { part ->
            part.replaceFirstChar { ch ->
                if (ch.isLowerCase()) ch.titlecase(Locale.US) else ch.toString()
            }
        }

    /**
     * Tries each pattern in turn until one parses, then shows only the time of day; if no pattern
     * parses, the raw string is returned.
     */
    fun formattedMealTimestamp(iso: String): String {
        // Order matters. SimpleDateFormat.parse(String) can stop before the end of the text, so
        // the bare pattern would also accept a string that carries an offset and silently treat it
        // as UTC. The offset-aware patterns therefore come first.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
        )
        // SSS does not stop after three digits when an offset follows, so ".123456" would be read
        // as 123456 milliseconds, about two minutes. Trimming the fraction to three digits gives
        // ".123".
        val normalized = iso.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        var date: Date? = null
        for (pattern in formats) {
            date = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // UTC applies to the patterns without an offset, including the ones where 'Z'
                    // is matched as a literal.
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = true
                }.parse(normalized)
            }.getOrNull()
            // The first successful parse wins, so a later pattern never reinterprets a string an
            // earlier one accepted.
            if (date != null) break
        }
        // This output formatter has no time zone set, so it uses the device default; in a UTC
        // zone, "…T14:05:00Z" prints as "2:05 PM".
        return date?.let { SimpleDateFormat("h:mm a", Locale.US).format(it) } ?: iso
    }

    /**
     * Converts a 0–100 percent to a 0–1 fraction and clamps it: 120 gives 1.0 and -5 gives 0.0. A
     * null percent stays null.
     */
    fun ringProgress(percent: Double?): Float? =
        percent?.let { (it / 100.0).toFloat().coerceIn(0f, 1f) }

    /**
     * A ring needs a target, a known status and a percent; if any one is missing, the row shows
     * only text.
     */
    fun showsRing(percent: Double?, target: Double?, status: NutrientStatus): Boolean =
        target != null && status != NutrientStatus.NO_DATA && percent != null

    /**
     * A null target gives no caption at all.
     */
    fun remainingCaption(consumed: Double, target: Double?, unit: String): String? {
        val t = target ?: return null
        val delta = t - consumed
        val absText = consumedText(abs(delta))
        // A gap within ±0.05 counts as on target. Consumed 1800 with target 2000 gives "200 kcal
        // left to target"; consumed 2012.3 gives "12.3 kcal over target".
        return when {
            delta > 0.05 -> "$absText $unit left to target"
            delta < -0.05 -> "$absText $unit over target"
            else -> "Right on target"
        }
    }

    // Percent thresholds: below a = low, below b = on track, below c = almost there, up to d = met.
    private fun classify(percent: Double?, kind: NutrientBucketKind): NutrientStatus {
        // Without a percent (no target and no server percent) the status is NO_DATA, which
        // displayTone shows as NEUTRAL.
        val p = percent ?: return NutrientStatus.NO_DATA
        val thresholds = when (kind) {
            NutrientBucketKind.BENEFIT -> Quadruple(50.0, 85.0, 100.0, 115.0)
            // LIMIT (calories) has a narrower MET band than the other kinds. Calories at 104% are
            // MET and at 106% EXCEEDED, while protein at 110% is still MET.
            NutrientBucketKind.LIMIT -> Quadruple(50.0, 90.0, 100.0, 105.0)
            NutrientBucketKind.MODERATE -> Quadruple(50.0, 85.0, 100.0, 115.0)
        }
        return when {
            p < thresholds.a -> NutrientStatus.LOW
            p < thresholds.b -> NutrientStatus.ON_TRACK
            // The bounds are strict up to here; exactly 100% is MET, and exactly the upper bound
            // is still MET because of the <= below.
            p < thresholds.c -> NutrientStatus.ALMOST_THERE
            p <= thresholds.d -> NutrientStatus.MET
            else -> NutrientStatus.EXCEEDED
        }
    }

    /**
     * Key must already be canonical, because it is compared directly: "Calories" with status MET
     * would fall to the else branch and come out POSITIVE. Reaching the target is CAUTION for
     * limited nutrients, while overshooting is CAUTION for protein and fibre and NEGATIVE for the
     * rest.
     */
    fun displayTone(key: String, status: NutrientStatus): NutrientDisplayTone {
        return when (status) {
            NutrientStatus.NO_DATA, NutrientStatus.LOW -> NutrientDisplayTone.NEUTRAL
            NutrientStatus.ON_TRACK, NutrientStatus.ALMOST_THERE -> NutrientDisplayTone.POSITIVE
            NutrientStatus.MET -> when (key) {
                "CALORIES", "CARBOHYDRATES", "FAT" -> NutrientDisplayTone.CAUTION
                else -> NutrientDisplayTone.POSITIVE
            }
            NutrientStatus.EXCEEDED -> when (key) {
                "PROTEIN", "FIBRE" -> NutrientDisplayTone.CAUTION
                else -> NutrientDisplayTone.NEGATIVE
            }
        }
    }

    /**
     * Anything that is not protein, fibre or calories, including carbs, fat and unknown keys, uses
     * the MODERATE thresholds.
     */
    private fun kindFor(key: String): NutrientBucketKind =
        when (normalizeNutrientKey(key)) {
            "PROTEIN", "FIBRE" -> NutrientBucketKind.BENEFIT
            "CALORIES" -> NutrientBucketKind.LIMIT
            else -> NutrientBucketKind.MODERATE
        }

    fun resolveNutrientRows(
        summary: NutritionDaySummaryResponse,
        meals: List<NutritionMealListItemDto>,
    ): List<NutritionDayNutrientRowDto> {
        // Summary rows are built first; meal totals replace their consumed values only when the
        // summary has no consumed data.
        val base = orderedFromSummary(summary)
        return overlayConsumedFromMealsIfNeeded(base, meals)
    }

    private fun orderedFromSummary(summary: NutritionDaySummaryResponse): List<NutritionDayNutrientRowDto> {
        // A null nutrients list is treated the same as an empty one.
        val normalized = summary.nutrients.orEmpty()
        if (normalized.isNotEmpty()) {
            // Rows are indexed by canonical key, but each row keeps its original key text, so
            // later steps normalise again. If two rows share a canonical key, associateBy keeps
            // the last one.
            val index = normalized.associateBy { normalizeNutrientKey(it.key) }
            return nutrientOrder.mapNotNull { index[it] }
        }
        // The flat-field fallback is used only when the nutrients list is null or empty.
        return phase3FlatRows(summary)
    }

    private fun phase3FlatRows(summary: NutritionDaySummaryResponse): List<NutritionDayNutrientRowDto> {
        val hasAny =
            summary.totalCalories != null ||
                summary.proteinG != null ||
                summary.carbsG != null ||
                summary.fatG != null ||
                summary.fiberG != null
        // The flat fallback returns no rows only when all five consumed fields are null; otherwise
        // each missing amount is shown as 0.0.
        if (!hasAny) return emptyList()

        val proteinTarget =
            when {
                // With both protein bounds, the target is the midpoint, e.g. 80 and 120 give 100;
                // with one bound, that bound is the target.
                summary.proteinTargetMin != null && summary.proteinTargetMax != null ->
                    (summary.proteinTargetMin + summary.proteinTargetMax) / 2.0
                summary.proteinTargetMin != null -> summary.proteinTargetMin
                summary.proteinTargetMax != null -> summary.proteinTargetMax
                else -> null
            }

        // Carbohydrate and fat rows get no target or percent, so they always classify as NO_DATA
        // in this path.
        return listOf(
            makeRow(
                key = "CALORIES",
                label = "Calories",
                consumed = summary.totalCalories ?: 0.0,
                target = summary.calorieTarget,
                unit = "kcal",
                percent = summary.calorieCompletionPercent,
            ),
            makeRow(
                key = "PROTEIN",
                label = "Protein",
                consumed = summary.proteinG ?: 0.0,
                target = proteinTarget,
                unit = "g",
                percent = summary.proteinCompletionPercent,
            ),
            makeRow(
                key = "FIBRE",
                label = "Fibre",
                consumed = summary.fiberG ?: 0.0,
                target = summary.fiberTarget,
                unit = "g",
                percent = summary.fiberCompletionPercent,
            ),
            makeRow(
                key = "CARBOHYDRATES",
                label = "Carbohydrates",
                consumed = summary.carbsG ?: 0.0,
                target = null,
                unit = "g",
                percent = null,
            ),
            makeRow(
                key = "FAT",
                label = "Fat",
                consumed = summary.fatG ?: 0.0,
                target = null,
                unit = "g",
                percent = null,
            ),
        )
    }

    private fun makeRow(
        key: String,
        label: String,
        consumed: Double,
        target: Double?,
        unit: String,
        percent: Double?,
    ): NutritionDayNutrientRowDto {
        // A percent from the server takes priority over one computed from consumed and target.
        val displayPercent = percent ?: percentOf(consumed, target)
        val status = classify(displayPercent, kindFor(key))
        val tone = displayTone(key, status)
        // Status and tone are stored as enum names so that toNutrientUi can read them back with
        // parseStatus and parseTone.
        return NutritionDayNutrientRowDto(
            key = key,
            label = label,
            consumed = consumed,
            target = target,
            unit = unit,
            percent = displayPercent,
            statusRaw = status.name,
            displayToneRaw = tone.name,
        )
    }

    private fun percentOf(consumed: Double, target: Double?): Double? {
        val t = target ?: return null
        if (t <= 0) return null
        // Rounds to one decimal: 1850 of 2000 gives 925 tenths, i.e. 92.5. A zero or negative
        // target returns null, so there is no division by zero.
        return (consumed / t * 1000.0).roundToInt() / 10.0
    }

    // Fills consumed values from the meal list when the summary rows carry none.
    private fun overlayConsumedFromMealsIfNeeded(
        rows: List<NutritionDayNutrientRowDto>,
        meals: List<NutritionMealListItemDto>,
    ): List<NutritionDayNutrientRowDto> {
        if (meals.isEmpty()) return rows
        // Meals with a null amount add 0.0 to each total.
        val totalCalories = meals.sumOf { it.estimatedCalories ?: 0.0 }
        val totalProtein = meals.sumOf { it.proteinG ?: 0.0 }
        val totalFibre = meals.sumOf { it.fiberG ?: 0.0 }
        val totalCarbs = meals.sumOf { it.carbsG ?: 0.0 }
        val totalFat = meals.sumOf { it.fatG ?: 0.0 }
        // Calories and grams are summed together only to test for a non-zero total. The overlay
        // runs only when the meals carry some data and the summary rows together hold at most
        // 0.05.
        val mealsHaveTotals =
            totalCalories + totalProtein + totalFibre + totalCarbs + totalFat > 0.05
        val summaryHasConsumedData = rows.sumOf { it.consumed } > 0.05
        if (!mealsHaveTotals || summaryHasConsumedData) return rows

        // No summary rows at all produces five meal-based rows with no targets, so each gets
        // NO_DATA status and a NEUTRAL tone.
        if (rows.isEmpty()) {
            return listOf(
                makeRow("CALORIES", "Calories", totalCalories, null, "kcal", null),
                makeRow("PROTEIN", "Protein", totalProtein, null, "g", null),
                makeRow("FIBRE", "Fibre", totalFibre, null, "g", null),
                makeRow("CARBOHYDRATES", "Carbohydrates", totalCarbs, null, "g", null),
                makeRow("FAT", "Fat", totalFat, null, "g", null),
            )
        }

        // Existing rows keep their label, unit and target; consumed is replaced, and percent is
        // recomputed from the target, dropping any server percent. Keys that consumedFor does not
        // recognise get 0.0.
        return rows.map { row ->
            val consumed = consumedFor(totalCalories, totalProtein, totalFibre, totalCarbs, totalFat, row.key)
            val percent = percentOf(consumed, row.target)
            val status = classify(percent, kindFor(row.key))
            // The row key may be a raw server spelling, so it is normalised before the direct key
            // comparison in displayTone.
            val tone = displayTone(normalizeNutrientKey(row.key), status)
            row.copy(
                consumed = consumed,
                percent = percent,
                statusRaw = status.name,
                displayToneRaw = tone.name,
            )
        }
    }

    /**
     * Picks the meal total that matches a row's canonical key.
     */
    private fun consumedFor(
        totalCalories: Double,
        totalProtein: Double,
        totalFibre: Double,
        totalCarbs: Double,
        totalFat: Double,
        key: String,
    ): Double =
        when (normalizeNutrientKey(key)) {
            "CALORIES" -> totalCalories
            "PROTEIN" -> totalProtein
            "FIBRE" -> totalFibre
            "CARBOHYDRATES" -> totalCarbs
            "FAT" -> totalFat
            else -> 0.0
        }

    fun toNutrientUi(row: NutritionDayNutrientRowDto): MealImpactNutrientUi {
        val key = normalizeNutrientKey(row.key)
        val status = parseStatus(row.statusRaw)
        // A stored tone is used even when unrecognised, in which case it becomes NEUTRAL; the tone
        // is recomputed from the status only when the row has none.
        val tone = row.displayToneRaw?.let { parseTone(it) } ?: displayTone(key, status)
        val percent = row.percent
        val palette = nutrientPalette(key)
        val showRing = showsRing(percent, row.target, status)
        val consumedStr = consumedText(row.consumed)
        // With a target the text reads like "1850 / 2000 kcal", without one like "42 g".
        val valueText =
            row.target?.let { t ->
                "$consumedStr / ${consumedText(t)} ${row.unit}"
            } ?: "$consumedStr ${row.unit}"

        return MealImpactNutrientUi(
            key = key,
            label = row.label,
            shortLabel = shortLabel(key),
            consumed = row.consumed,
            target = row.target,
            unit = row.unit,
            percent = percent,
            status = status,
            displayTone = tone,
            showsRing = showRing,
            ringProgress = if (showRing) ringProgress(percent) ?: 0f else 0f,
            statusLabel = statusLabel(status),
            amountSummary = valueText,
            remainingCaption = remainingCaption(row.consumed, row.target, row.unit),
            accent = palette.first,
            gradient = palette.second,
            softFill = palette.third,
        )
    }

    /**
     * Derives the glucose part of a meal card, preferring the nested impact summary and falling
     * back to meal-level fields.
     */
    fun resolveGlucoseImpact(meal: NutritionMealListItemDto): MealImpactGlucoseUi {
        val summary = meal.glucoseImpact
        // parseClassification never returns null, so meal.classification is used only when there
        // is no nested summary.
        val classification =
            summary?.let { parseClassification(it.classificationRaw) }
                ?: parseClassification(meal.classification)

        // The rise is not shown; it only helps decide whether the result is still pending.
        val rise =
            summary?.riseMgdl
                ?: meal.spikeDeltaMgdl

        val hasBaselineOrPeak = summary?.beforeMgdl != null || summary?.peakMgdl != null
        // A nested summary counts as classified only when its status is not PENDING and it has a
        // known classification, a before or peak reading, or a rise.
        val hasClassification =
            summary != null &&
                !summary.statusRaw.equals("PENDING", ignoreCase = true) &&
                (classification != GlucoseImpactClassification.UNKNOWN || hasBaselineOrPeak || rise != null)

        // With a summary, pending is simply the opposite of hasClassification. Without one, the
        // meal is pending only when the classification is UNKNOWN and there is no rise. For
        // example, a summary with status "PENDING" is pending even if it names a classification.
        val isPending =
            summary?.let { !hasClassification }
                ?: (classification == GlucoseImpactClassification.UNKNOWN && rise == null)

        val label =
            when {
                // A non-blank label from the server wins, even while the result is pending.
                summary?.label?.isNotBlank() == true -> summary.label
                isPending -> "Waiting for glucose data"
                else ->
                    when (classification) {
                        GlucoseImpactClassification.UNKNOWN ->
                            meal.spikeSeverity?.replaceFirstChar {
                                if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
                            } ?: "Unclear pattern"
                        GlucoseImpactClassification.MAINTAINED -> "Steadier glucose"
                        GlucoseImpactClassification.MILD_SPIKE -> "Mild rise"
                        GlucoseImpactClassification.MODERATE_SPIKE -> "Moderate spike"
                        GlucoseImpactClassification.HIGH_SPIKE -> "Higher spike"
                    }
            }

        val accent = classificationAccent(classification)
        // Only MAINTAINED and MILD_SPIKE set useGreenTail.
        val healthyTone =
            classification == GlucoseImpactClassification.MAINTAINED ||
                classification == GlucoseImpactClassification.MILD_SPIKE

        return MealImpactGlucoseUi(
            isPending = isPending,
            classification = classification,
            label = label,
            beforeMgdl = summary?.beforeMgdl?.roundToInt(),
            peakMgdl = summary?.peakMgdl?.roundToInt(),
            accent = accent,
            useGreenTail = healthyTone,
        )
    }

    fun toMealUi(meal: NutritionMealListItemDto): MealImpactMealUi {
        // A missing meal score is shown as "0/10".
        val score = meal.mealScore?.resolvedOverall() ?: 0.0
        return MealImpactMealUi(
            id = meal.dietLogId,
            mealName = meal.mealName,
            mealTypeLabel = formattedMealType(meal.mealType).uppercase(Locale.US),
            mealTypeAccent = mealTypeAccent(meal.mealType),
            scoreText = formattedMealScore(score),
            timestampText = formattedMealTimestamp(meal.recordedAt),
            glucose = resolveGlucoseImpact(meal),
        )
    }
}
