/*
 * Turns medication and intake lists into UI state for a home card, a medications dashboard and a
 * medication sheet. Each entry point first filters the medications through
 * MedicationIntakeSupport, then builds rows in which each scheduled HH:mm slot is matched against
 * the intakes to show whether it was taken. The dashboard treats the first filtered medication as
 * the primary one and derives its next dose, dose counts, on-track status and a course timeline
 * from coursePresentation. No function here filters intakes by date, so every "today" figure
 * depends on the caller passing only today's intakes.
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
 * Produces one row per medication in input order, one slot per time from medicationFrequencyTimes.
 * Each slot's taken state comes from resolveSlotIntake, matched by medication id and normalized
 * time. Both the home card and the sheet build their rows here.
 */
private fun buildMedicationRows(
    medications: List<MedicationDto>,
    intakes: List<IntakeDto>
): List<HomeMedicationRowUi> =
    medications.map { medication ->
        val frequencyTimes = MedicationIntakeSupport.medicationFrequencyTimes(medication)
        // Joins the non-blank dosage and strength with " • ", for example "1 tablet" and "500 mg"
        // give "1 tablet • 500 mg". When both are null or blank it falls back to the form.
        val dosageStrength =
            listOfNotNull(
                medication.dosage?.takeIf { it.isNotBlank() },
                medication.strength?.takeIf { it.isNotBlank() }
            ).joinToString(" • ").ifBlank { medication.form }
        val times =
            frequencyTimes.map { time ->
                val resolved =
                    MedicationIntakeSupport.resolveSlotIntake(
                        intakes = intakes,
                        medicationId = medication.id,
                        slotNormalized = time
                    )
                // Keeps the normalized time for matching and the resolved intakeId, so a later
                // action can refer to the existing intake, alongside the display label.
                HomeMedicationTimeSlotUi(
                    normalizedHhMm = time,
                    label = MedicationIntakeSupport.formatPillLabel(time),
                    isTaken = resolved.isTaken,
                    intakeId = resolved.intakeId
                )
            }
        HomeMedicationRowUi(
            medicationId = medication.id,
            name = medication.name,
            detail = dosageStrength,
            slots = times
        )
    }

fun List<MedicationDto>.toHomeMedicationsCardState(
    intakes: List<IntakeDto>
): HomeMedicationsCardState {
    val medications = MedicationIntakeSupport.filterMedicationsForHome(this)
    // An empty list after filtering returns the state's default values.
    if (medications.isEmpty()) {
        return HomeMedicationsCardState()
    }
    
    // Build rows for ALL medications
    val rows = buildMedicationRows(medications, intakes)
    
    // Counts TAKEN intakes across every intake passed in, not only those of the listed
    // medications.
    val takenCount = intakes.count { it.status.equals("TAKEN", ignoreCase = true) }
    // Stays null when nothing was taken, so no summary text is produced.
    val progress =
        if (takenCount > 0) {
            "$takenCount dose(s) taken today"
        } else {
            null
        }
    return HomeMedicationsCardState(
        activeCountText = "${medications.size} active",
        takenTodaySummary = progress,
        rows = rows
    )
}

fun List<MedicationDto>.toMedicationsDashboardState(
    intakes: List<IntakeDto>
): MedicationsDashboardState {
    val medications = MedicationIntakeSupport.filterMedicationsForHome(this)
    // Orders the intakes newest first by takenAt, falling back to scheduledAt when takenAt is
    // null.
    val takenIntakes =
        intakes
            .filter { it.status.equals("TAKEN", ignoreCase = true) }
            .sortedByDescending { it.takenAt ?: it.scheduledAt }
    val latest = takenIntakes.firstOrNull()
    val primary = medications.firstOrNull()
    val latestTakenRow =
        latest?.let { intake ->
            val medication = this@toMedicationsDashboardState.find { it.id == intake.medicationId }
            MedicationsDashboardTakenRow(
                name = medication?.name ?: "Medication",
                doseLine =
                    medication?.let { med ->
                        listOfNotNull(
                            med.dosage?.takeIf { it.isNotBlank() },
                            med.strength?.takeIf { it.isNotBlank() }
                        ).joinToString(" • ")
                    }.orEmpty(),
                takenAtText = intakeTakenText(intake) ?: "Taken today"
            )
        }
    // With no primary medication, only the latest-taken row is filled in and every other field
    // keeps its default.
    if (primary == null) {
        return MedicationsDashboardState(latestTaken = latestTakenRow)
    }

    // The dash is shown only when the primary medication has no frequency times.
    val nextDoseTime =
        nextMissingDoseTime(primary, intakes)
            ?: "—"
    // Raised to at least 1, so a medication without times still reports one dose per day.
    val doseTotal =
        MedicationIntakeSupport.medicationFrequencyTimes(primary).size.coerceAtLeast(1)
    val doseTaken = takenDosesCountForMedication(primary, intakes)
    val course = coursePresentation(primary)
    val onTrack = dailySummaryOnTrack(primary, intakes)

    return MedicationsDashboardState(
        hasActiveMedication = true,
        activeCount = medications.size,
        latestTaken = latestTakenRow,
        medicationName = primary.name,
        doseLine =
            listOfNotNull(
                primary.dosage?.takeIf { it.isNotBlank() },
                primary.strength?.takeIf { it.isNotBlank() }
            ).joinToString(" • ").ifBlank { primary.form },
        mealTimingLabel = mealTimingLabel(primary.notes),
        frequencyLabel = frequencyLabel(primary.frequency?.type),
        dosesPerDay = doseTotal,
        dosesTakenToday = doseTaken,
        nextDoseTime = nextDoseTime,
        isOnTrack = onTrack,
        courseTotalDays = course.totalDays,
        courseElapsedDays = course.elapsedDays,
        courseLabel = course.label,
        courseDayMarks = course.marks,
        statusTitle = if (onTrack) "On track" else "Needs attention",
        actionTitle = "Add medication"
    )
}

fun List<MedicationDto>.toMedicationSheetRows(
    intakes: List<IntakeDto>
): List<HomeMedicationRowUi> {
    val medications = MedicationIntakeSupport.filterMedicationsForSheet(this)
    return buildMedicationRows(medications, intakes)
}

/**
 * Counts each TAKEN intake for this medication, so duplicate intakes for one slot can push the
 * count above dosesPerDay.
 */
private fun takenDosesCountForMedication(
    medication: MedicationDto,
    todayIntakes: List<IntakeDto>
): Int =
    todayIntakes.count {
        it.medicationId == medication.id && it.status.equals("TAKEN", ignoreCase = true)
    }

/**
 * Returns the label of the first intended time that has no TAKEN intake at the same HH:mm. When
 * every time is taken it wraps to the first time. The result is null only when the medication has
 * no times.
 */
private fun nextMissingDoseTime(
    medication: MedicationDto,
    todayIntakes: List<IntakeDto>
): String? {
    val takenToday =
        todayIntakes
            .filter {
                it.medicationId == medication.id && it.status.equals("TAKEN", ignoreCase = true)
            }
            .mapNotNull { intake ->
                val date = AppDateTime.parseApiUtc(intake.scheduledAt)
                if (date != null) {
                    MedicationIntakeSupport.hhMmForInstant(date, TimeZone.getTimeZone("UTC"))
                } else {
                    null
                }
            }
            .toSet()

    val intended =
        MedicationIntakeSupport.medicationFrequencyTimes(medication)

    intended.forEach { time ->
        if (!takenToday.contains(time)) {
            return MedicationIntakeSupport.formatPillLabel(time)
        }
    }
    return intended.firstOrNull()?.let { MedicationIntakeSupport.formatPillLabel(it) }
}

/**
 * A medication with no times is always on track. Otherwise nextMissingDoseTime is non-null, so the
 * result depends only on whether any intake of this medication is SKIPPED.
 */
private fun dailySummaryOnTrack(
    medication: MedicationDto,
    todayIntakes: List<IntakeDto>
): Boolean {
    val nextPending =
        nextMissingDoseTime(medication, todayIntakes)
    if (nextPending == null) return true
    
    val anySkipped =
        todayIntakes.any {
            it.medicationId == medication.id && it.status.equals("SKIPPED", ignoreCase = true)
        }
    return !anySkipped
}

fun coursePresentation(
    medication: MedicationDto,
    now: Date = Date()
): MedicationCoursePresentation {
    // Start and end dates are read as plain days at UTC midnight, so day arithmetic works in whole
    // 86,400,000 ms steps.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    val calendarUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    // A missing or blank start date gives an empty presentation with zero days and no marks.
    val startDate = medication.startDate?.takeIf { it.isNotBlank() } ?: return MedicationCoursePresentation(0, 0, "", emptyList())
    val start = dateFormat.parse(startDate) ?: return MedicationCoursePresentation(0, 0, "", emptyList())

    // Truncates now to midnight UTC, so today compares equal with parsed course dates.
    calendarUtc.time = now
    calendarUtc.set(Calendar.HOUR_OF_DAY, 0)
    calendarUtc.set(Calendar.MINUTE, 0)
    calendarUtc.set(Calendar.SECOND, 0)
    calendarUtc.set(Calendar.MILLISECOND, 0)
    val today = calendarUtc.time

    // With an end date the window runs from start to end. Only the open-ended branch moves
    // windowStart.
    var windowStart = start
    val end = if (!medication.endDate.isNullOrBlank()) {
        dateFormat.parse(medication.endDate) ?: today
    } else {
        // Without an end date, show a 14-day window starting at most six days before today
        val cal7 = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal7.time = today
        // Example: if today is the 20th, this gives the 14th. A course started on the 2nd then
        // shows the 14th to the 27th. A course started on the 18th shows the 18th to the 31st.
        cal7.add(Calendar.DAY_OF_YEAR, -6)
        val firstWindowDay = if (start.after(cal7.time)) start else cal7.time
        windowStart = firstWindowDay

        val cal14 = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal14.time = firstWindowDay
        cal14.add(Calendar.DAY_OF_YEAR, 13)
        cal14.time
    }

    val calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        time = windowStart
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        time = end
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val calToday = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = today }

    // Counts days inclusively, so a window from the 1st to the 10th gives 9 full days plus 1,
    // which is 10. An end before the start is clamped to 1.
    val totalDays = ((calEnd.timeInMillis - calStart.timeInMillis) / 86_400_000L + 1L).toInt().coerceAtLeast(1)
    // Day 1 is the first day shown. A start in the future clamps to 0, and a date past the end clamps
    // to totalDays.
    val elapsedDays = ((calToday.timeInMillis - calStart.timeInMillis) / 86_400_000L + 1L).toInt().coerceIn(0, totalDays)

    // Courses with an end date show the position within the window. Open-ended courses count from
    // the real start, so the day can exceed 14.
    val windowLabel =
        if (medication.endDate?.isNotBlank() == true) {
            "Day $elapsedDays of $totalDays"
        } else {
            // An ongoing course counts its days from the start date, past the window shown.
            "Day ${((calToday.timeInMillis - start.time) / 86_400_000L + 1L).coerceAtLeast(0)} · Ongoing"
        }

    return MedicationCoursePresentation(
        totalDays = totalDays,
        elapsedDays = elapsedDays,
        label = windowLabel,
        // Courses longer than 21 days are sampled down to 21 evenly spaced marks
        marks = List(if (totalDays <= 21) totalDays else 21) { idx ->
            val offsetFromStart: Int
            // Each mark starts from its own copy of the window start, so adding days to one mark
            // never shifts another.
            val calendarDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                time = Date(calStart.timeInMillis)
            }

            if (totalDays <= 21) {
                offsetFromStart = idx
            } else {
                // Spreads 21 marks from the first to the last day. With 61 days, idx 10 gives 0.5
                // × 60 = 30 and idx 20 gives 60, the last day.
                val ratio = idx.toDouble() / (20).coerceAtLeast(1)
                offsetFromStart = (ratio * (totalDays - 1)).toInt()
            }
            calendarDay.add(Calendar.DAY_OF_YEAR, offsetFromStart)

            val dayNum = calendarDay.get(Calendar.DAY_OF_MONTH)
            // Compares year and day-of-year in UTC, matching the midnight-UTC today.
            val isToday = calendarDay.get(Calendar.YEAR) == calToday.get(Calendar.YEAR) &&
                    calendarDay.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR)
            // Days before today's midnight are completed. Today itself is caught by the earlier
            // branch.
            val isCompleted = calendarDay.before(calToday)

            val state = when {
                isToday -> MedicationCourseDayState.Today
                isCompleted -> MedicationCourseDayState.Completed
                else -> MedicationCourseDayState.Remaining
            }
            MedicationCourseDayMark(
                id = idx,
                dayOfMonth = dayNum,
                state = state
            )
        }
    )
}

/**
 * The checks run in order, so notes containing both "before meal" and "after meal" read as "Before
 * food". Null, empty or unmatched notes default to "After food".
 */
fun mealTimingLabel(notes: String?): String {
    val lower = notes?.lowercase(Locale.US).orEmpty()
    return when {
        "before food" in lower || "before meal" in lower -> "Before food"
        "with food" in lower -> "With food"
        "after food" in lower || "after meal" in lower -> "After food"
        else -> "After food"
    }
}

/**
 * Unknown types get only their first character titlecased, for example "monthly" becomes
 * "Monthly", while an all-caps type is returned unchanged.
 */
fun frequencyLabel(type: String?): String =
    when (type?.uppercase(Locale.US)) {
        "WEEKLY" -> "Weekly"
        "DAILY", "", null -> "Daily"
        else -> type?.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase(Locale.US) else ch.toString()
        } ?: "Daily"
    }

/**
 * Prefers takenAt over scheduledAt. An unparseable value returns null, so the dashboard shows
 * "Taken today". The time is formatted in the device's default locale and time zone.
 */
private fun intakeTakenText(intake: IntakeDto): String? {
    val timestamp = intake.takenAt ?: intake.scheduledAt
    val date = AppDateTime.parseApiUtc(timestamp) ?: return null
    val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
    return "Taken at ${formatter.format(date)}"
}
