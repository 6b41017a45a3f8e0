/*
 * Helpers for deciding which medications show on the home card and sheet, and for matching intakes
 * to daily time slots. Dates are handled as "yyyy-MM-dd" strings in UTC, and slot times as
 * zero-padded "HH:MM". A caller normalizes each medication's times with medicationFrequencyTimes,
 * then uses resolveSlotIntake to check each slot against the day's intakes. formatPillLabel turns
 * a slot into a display label. None of the members keep state between calls.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.IntakeDto
import com.zenladex.ddot.api.models.MedicationDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure helpers for medication schedules and intakes.
 */
object MedicationIntakeSupport {

    /** Calendar‑day range in UTC for the given reference date. */
    fun utcDayRangeIsoStrings(reference: Date = Date()): Pair<String, String> {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val d = fmt.format(reference)
        // The end bound stops at whole second 59, so the pair covers the day only at second
        // precision.
        return "${d}T00:00:00Z" to "${d}T23:59:59Z"
    }

    fun utcYmd(date: Date = Date()): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(date)
    }

    /** Normalizes "H:M" input to zero-padded "HH:MM"; returns the trimmed input if the hour is not a number. */
    fun normalizeHhMm(raw: String): String {
        val t = raw.trim()
        val parts = t.split(":", limit = 3).map { it.trim() }
        // For example, " 9:5 " gives "09:05", "9" gives "09:00", "9:05:30" drops the seconds, and
        // "abc" is returned as it is.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return t
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return String.format(Locale.US, "%02d:%02d", h, m)
    }

    fun medicationFrequencyTimes(medication: MedicationDto): List<String> {
        val explicit = medication.frequency?.times?.filter { it.isNotBlank() }.orEmpty()
        if (explicit.isNotEmpty()) {
            // Normalizing before distinct() merges entries such as "9:00" and "09:00" into one
            // slot.
            return explicit.map { normalizeHhMm(it) }.distinct()
        }
        // When there are no non-blank times, the medication gets a single default slot.
        return listOf("09:00")
    }

    /** Active filter: status plus date range vs “today” in UTC. */
    fun isActiveMedicationForCard(medication: MedicationDto, todayUtcYmd: String = utcYmd()): Boolean {
        // The status check ignores case.
        if (!medication.status.equals("ACTIVE", ignoreCase = true)) return false
        val start = medication.startDate?.takeIf { it.isNotBlank() }
        // Plain string comparison matches date order for zero-padded yyyy-MM-dd values. A start or
        // end date equal to today still counts as active.
        if (start != null && start > todayUtcYmd) return false
        val end = medication.endDate?.takeIf { it.isNotBlank() }
        if (end == null) return true
        return end >= todayUtcYmd
    }

    fun hhMmForInstant(date: Date, zone: TimeZone): String {
        val cal = Calendar.getInstance(zone)
        cal.time = date
        return String.format(
            Locale.US,
            "%02d:%02d",
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
        )
    }

    fun intakeMatchesFrequencySlot(
        intake: IntakeDto,
        medicationId: String,
        slotNormalized: String,
    ): Boolean {
        if (intake.medicationId != medicationId) return false
        val d = AppDateTime.parseApiUtc(intake.scheduledAt) ?: return false
        // The slot matches on either the UTC or the device-local clock time. For example, an
        // intake at 14:00Z on a UTC+2 device matches slot "14:00" or "16:00".
        val utcHm = hhMmForInstant(d, TimeZone.getTimeZone("UTC"))
        val localHm = hhMmForInstant(d, TimeZone.getDefault())
        return utcHm == slotNormalized || localHm == slotNormalized
    }

    data class SlotIntakeResolution(
        val isTaken: Boolean,
        /** Id of the first matching intake that is neither taken nor skipped, or null. */
        val intakeId: String?,
    )

    fun resolveSlotIntake(
        intakes: List<IntakeDto>,
        medicationId: String,
        slotNormalized: String,
    ): SlotIntakeResolution {
        val matching = intakes.filter { intakeMatchesFrequencySlot(it, medicationId, slotNormalized) }
        /**
         * isTaken can be true while intakeId is still non-null, when another matching intake is
         * still open.
         */
        val isTaken = matching.any { it.status.equals("TAKEN", ignoreCase = true) }
        val firstOpen = matching.firstOrNull { i ->
            val u = i.status.uppercase(Locale.US)
            u != "TAKEN" && u != "SKIPPED"
        }
        return SlotIntakeResolution(isTaken, firstOpen?.id)
    }

    fun formatPillLabel(normalizedHhMm: String): String {
        val parts = normalizedHhMm.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return normalizedHhMm
        val min = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Uses today's date in the default zone. Calendar is lenient, so an hour such as 25 rolls
        // over.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, h)
        cal.set(Calendar.MINUTE, min)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // The label is in the locale's 12-hour form, for example "13:05" becomes "1:05 PM" in a US
        // locale.
        val fmt = SimpleDateFormat("h:mm a", Locale.getDefault())
        return fmt.format(cal.time)
    }

    fun filterMedicationsForHome(medications: List<MedicationDto>): List<MedicationDto> {
        // "Today" is computed once, so every medication is compared against the same day.
        val today = utcYmd()
        return medications
            .filter { isActiveMedicationForCard(it, today) }
            .sortedBy { it.name.lowercase(Locale.US) }
            .take(5)
    }

    fun filterMedicationsForSheet(medications: List<MedicationDto>): List<MedicationDto> {
        val today = utcYmd()
        return medications
            .filter { isActiveMedicationForCard(it, today) }
            .sortedBy { it.name.lowercase(Locale.US) }
    }
}
