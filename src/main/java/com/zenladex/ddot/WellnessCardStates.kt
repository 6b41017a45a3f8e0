/*
 * Turns a list of wellness records into the state for one log type's card list, with one builder
 * each for stool, urine, mood, sleep, symptoms, menstrual and recovery logs. Every builder makes
 * the same two passes over the list it gets. First it counts the records whose parsed time falls
 * at or after now minus 24 hours. Then it sorts a copy with the descending comparator and maps
 * each record to one card. Shared helpers format the card time and turn stored tokens into labels,
 * while the mood, sleep and symptoms cards also take fields from that record's dashboard state.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.WellnessRecordDescendingComparator
import com.zenladex.ddot.api.models.WellnessRecord
import java.util.Date
import java.util.Locale

// The wellness page's card states, built from the records of each log: the newest record comes
// first and the count covers the 24 hours before now.

private const val DayMillis = 24L * 60 * 60 * 1000

/**
 * sortedWith returns a new list and is stable, so records that the comparator ranks equal keep
 * their input order, and the receiver stays unsorted.
 */
private fun List<WellnessRecord>.newestFirst(): List<WellnessRecord> =
    sortedWith(WellnessRecordDescendingComparator())

// Unparseable times count as epoch 0, so they fall outside the window.
private fun List<WellnessRecord>.countLast24Hours(now: Date): Int =
    count { (AppDateTime.parseApiUtc(it.recordedAt)?.time ?: 0L) >= now.time - DayMillis }

// "4 Mar, 9:05 PM": the cards keep the part after the comma.
private fun WellnessRecord.cardTimeText(): String =
    AppDateTime.formatApiUtc(recordedAt, "d MMM, h:mm a", "—", Locale.US)

// "light_yellow" gives "Light Yellow"; a missing token gives "—".
private fun displayToken(raw: String?): String =
    raw?.trim()?.takeIf { it.isNotBlank() }
        ?.split('_', ' ')?.filter { it.isNotBlank() }
        ?.joinToString(" ") { word -> word.lowercase(Locale.US).replaceFirstChar { it.titlecase(Locale.US) } }
        ?: "—"

/**
 * The count covers the whole list. An empty list gives a count of 0 and no cards. A record with
 * null data still yields a card: the color and urgency labels show the dash, their keys stay null,
 * and consistency becomes the empty string.
 */
internal fun List<WellnessRecord>.toStoolWellnessCardState(now: Date = Date()) = StoolWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val data = record.data
        // Each label is paired with its raw stored token, so an urgency of "high" gives the label
        // "High" and the key "high".
        StoolWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            colorName = displayToken(data?.color),
            colorKey = data?.color,
            consistency = data?.consistency.orEmpty(),
            painLevel = data?.painLevel,
            urgencyLabel = displayToken(data?.urgency),
            urgencyKey = data?.urgency,
        )
    },
)

/**
 * Frequency is carried as times, and notes pass through unchanged, null included.
 */
internal fun List<WellnessRecord>.toUrineWellnessCardState(now: Date = Date()) = UrineWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val data = record.data
        UrineWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            colorName = displayToken(data?.color),
            colorKey = data?.color,
            smellName = displayToken(data?.smell),
            smellKey = data?.smell,
            urgencyKey = data?.urgency,
            times = data?.frequency,
            painLevel = data?.painLevel,
            notesText = data?.notes,
        )
    },
)

/**
 * The mood name and cravings come from the record's dashboard state, while the mood key and both
 * levels are read straight from data, so they are null when data is missing.
 */
internal fun List<WellnessRecord>.toMoodWellnessCardState(now: Date = Date()) = MoodWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val state = record.toMoodDashboardState()
        MoodWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            moodName = state.moodName,
            moodKey = record.data?.mood,
            stressLevel = record.data?.stressLevel,
            energyLevel = record.data?.energyLevel,
            cravings = state.cravingsText,
        )
    },
)

/**
 * Bed, wake and duration texts come from the record's sleep dashboard state. Quality and
 * awakenings stay as stored, and they are null when data is missing.
 */
internal fun List<WellnessRecord>.toSleepWellnessCardState(now: Date = Date()) = SleepWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val state = record.toSleepDashboardState()
        SleepWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            bedShort = state.bedTime,
            wakeShort = state.wakeTime,
            durationText = state.timeAsleep,
            sleepQuality = record.data?.sleepQuality,
            nightAwakenings = record.data?.nightAwakenings,
        )
    },
)

/**
 * The two per-symptom severities come from the symptoms dashboard state, while the yes/no flags
 * and the overall severity are copied from data.
 */
internal fun List<WellnessRecord>.toSymptomsWellnessCardState(now: Date = Date()) = SymptomsWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val state = record.toSymptomsDashboardState()
        SymptomsWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            headache = record.data?.headache,
            fatigue = record.data?.fatigue,
            symptomSeverity = record.data?.symptomSeverity,
            headacheSeverity = state.headacheSeverity,
            fatigueSeverity = state.fatigueSeverity,
        )
    },
)

/**
 * Unlike the stool and urine cards, a missing flow gives an empty label rather than the dash,
 * because displayToken runs only on a non-null flow. A flow made only of spaces still reaches
 * displayToken and so gives the dash.
 */
internal fun List<WellnessRecord>.toMenstrualWellnessCardState(now: Date = Date()) = MenstrualWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val data = record.data
        MenstrualWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            periodStarted = data?.periodStarted,
            flowKey = data?.flow,
            flowLabel = data?.flow?.let(::displayToken).orEmpty(),
            painLevel = data?.painLevel,
        )
    },
)

/**
 * Recovery values are copied without formatting, and water keeps the record's litre value as
 * stored.
 */
internal fun List<WellnessRecord>.toRecoveryWellnessCardState(now: Date = Date()) = RecoveryWellnessCardState(
    twentyFourHourLogCount = countLast24Hours(now),
    recordCards = newestFirst().map { record ->
        val data = record.data
        RecoveryWellnessRecordCardUi(
            id = record.id,
            timeText = record.cardTimeText(),
            workHours = data?.workHours,
            sittingHours = data?.sittingHours,
            mentalExhaustion = data?.mentalExhaustion,
            waterLiters = data?.waterIntakeLiters,
        )
    },
)
