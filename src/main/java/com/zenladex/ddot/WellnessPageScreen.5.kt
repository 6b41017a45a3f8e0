package com.zenladex.ddot

import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpRecord
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

private fun List<BmiRecord>.toWellnessBmiCardState(): HomeBmiCardState {
    val latest = maxByOrNull {
        // Blank or unparseable timestamps rank as Long.MIN_VALUE, so such a record is picked only
        // when no other record's time parses.
        wellnessParseUtcDate(it.recordedAt)?.time ?: Long.MIN_VALUE
    } ?: return HomeBmiCardState()

    return HomeBmiCardState(
        timeText = latest.recordedAt.wellnessAsCardTime(),
        bmi = "%.1f".format(Locale.US, latest.bmi),
        weight = "%d kg".format(Locale.US, latest.weightKg.roundToInt()),
        height = "%d cm".format(Locale.US, latest.heightCm.roundToInt()),
        status = wellnessBmiStatusLabel(latest.bmi)
    )
}

private fun List<BpRecord>.toWellnessBloodPressureCardState(): HomeBloodPressureCardState {
    // This guard keeps sorted.last() from throwing on an empty list.
    if (isEmpty()) {
        return HomeBloodPressureCardState()
    }
    val sorted = sortedBy { wellnessParseUtcDate(it.recordedAt)?.time ?: Long.MIN_VALUE }
    val latest = sorted.last()
    // The five newest readings, newest first. The trend below instead takes six readings, oldest
    // to newest.
    val recent = sorted.takeLast(5).asReversed()
    return HomeBloodPressureCardState(
        lastUpdatedText = AppDateTime.formatApiUtc(
            value = latest.recordedAt,
            pattern = "d MMM yyyy, h:mm a",
            fallback = "—",
            locale = Locale.US
        ),
        systolic = latest.systolic.toString(),
        diastolic = latest.diastolic.toString(),
        pulse = latest.pulse.toString(),
        trendValues = sorted.takeLast(6).map { it.systolic.toFloat() },
        recentReadings = recent.map { record ->
            HomeBloodPressureReadingUi(
                id = record.id,
                systolic = record.systolic,
                diastolic = record.diastolic,
                pulse = record.pulse,
                recordedAt = record.recordedAt
            )
        }
    )
}

private fun wellnessBmiStatusLabel(value: Double): String {
    return when {
        // Each band includes its lower bound: 18.5 reads "Healthy weight", 25.0 "Overweight", and
        // 30.0 "Obese".
        value < 18.5 -> "Underweight"
        value < 25.0 -> "Healthy weight"
        value < 30.0 -> "Overweight"
        else -> "Obese"
    }
}

private fun String.wellnessAsCardTime(): String {
    // Blank times show "--" and are never passed to the formatter.
    if (this.isBlank()) return "--"
    return AppDateTime.formatApiUtc(this, "MMM d, h:mm a")
}

private fun wellnessParseUtcDate(value: String?): Date? {
    if (value.isNullOrBlank()) return null
    return AppDateTime.parseApiUtc(value)
}
