/*
 * Builds a SleepDashboardState from raw log fields. It parses the duration text into minutes,
 * splits those minutes into estimated stages by fixed shares, and maps the quality score to
 * labels. The status title is derived from the assembled state. The parse and format helpers are
 * public and round-trip "Xh Ym" text.
 */
package com.zenladex.ddot

internal object SleepDashboardPresentation {
    fun make(
        subtitle: String,
        bedTime: String,
        wakeTime: String,
        durationText: String,
        sleepQuality: Int?,
        nightAwakenings: Int,
        actionTitle: String,
    ): SleepDashboardState {
        val stages = estimatedStages(durationText)
        // An unparseable duration becomes 0, which the status rule below then ignores.
        val duration = parseDurationMinutes(durationText) ?: 0
        val base = SleepDashboardState(
            logCountSubtitle = subtitle,
            bedTime = bedTime,
            wakeTime = wakeTime,
            timeAsleep = durationText,
            durationMinutes = duration,
            qualityScore = sleepQuality?.let { "$it/10" } ?: "—",
            qualityLabel = sleepQuality?.let { qualityLabel(it) } ?: "—",
            sleepQuality = sleepQuality,
            nightWakeupsText = if (nightAwakenings == 1) "1 time" else "$nightAwakenings times",
            nightWakeupsCount = nightAwakenings,
            stages = stages,
            hasRecentLog = true,
            actionTitle = actionTitle,
        )
        // The status reads fields of the finished state, so it is computed after building it and
        // then added by copy.
        return base.copy(statusTitle = statusTitle(base))
    }

    private fun statusTitle(data: SleepDashboardState): String {
        // A null quality counts as 0, which is outside 1..5, so it never triggers "Needs rest" on
        // its own.
        val quality = data.sleepQuality ?: 0
        return when {
            quality in 1..5 -> "Needs rest"
            // Any parsed sleep under 6 hours counts. For example, 300 minutes with quality 7 gives
            // "Needs rest".
            data.durationMinutes in 1..359 -> "Needs rest"
            data.nightWakeupsCount >= 3 -> "Needs rest"
            else -> "Looking good"
        }
    }

    /**
     * Scores of 3 or below, and any score outside 0..10, such as 11, fall to "Needs rest".
     */
    private fun qualityLabel(score: Int): String = when (score) {
        in 9..10 -> "Excellent"
        in 7..8 -> "Good"
        in 4..6 -> "Fair"
        else -> "Needs rest"
    }

    private fun estimatedStages(durationText: String): List<SleepDashboardStageUi> {
        // If the duration cannot be parsed, no stages are shown.
        val totalMinutes = parseDurationMinutes(durationText) ?: return emptyList()
        // Fixed share of the total sleep time assumed for each stage.
        val definitions = listOf("deep" to "Deep" to 0.25, "light" to "Light" to 0.46, "rem" to "REM" to 0.18, "awake" to "Awake" to 0.11)
        // Each entry destructures as ((id, label), share). For 450 minutes, Deep is 112.5,
        // truncated to 112, which gives "1h 52m" at 25%. Because of truncation, the stage minutes
        // can sum to less than the total.
        return definitions.map { (labelPair, share) ->
            val (id, label) = labelPair
            SleepDashboardStageUi(
                id = id,
                name = label,
                durationText = formatMinutes((totalMinutes * share).toInt()),
                percent = (share * 100).toInt(),
            )
        }
    }

    /**
     * Reads space-separated "Nh" and "Nm" tokens, so "7h 30m" gives 450. A repeated unit keeps its
     * last value. "7h30m" parses as nothing, and any total of 0 or less returns null.
     */
    fun parseDurationMinutes(text: String): Int? {
        var hours = 0
        var minutes = 0
        text.split(' ').forEach { token ->
            when {
                token.endsWith('h') -> token.dropLast(1).toIntOrNull()?.let { hours = it }
                token.endsWith('m') -> token.dropLast(1).toIntOrNull()?.let { minutes = it }
            }
        }
        return (hours * 60 + minutes).takeIf { it > 0 }
    }

    /**
     * 450 gives "7h 30m", 60 gives "1h" and 0 gives "0m".
     */
    fun formatMinutes(minutes: Int): String {
        val hours = minutes / 60
        val remainder = minutes % 60
        return when {
            hours > 0 && remainder > 0 -> "${hours}h ${remainder}m"
            hours > 0 -> "${hours}h"
            else -> "${remainder}m"
        }
    }
}
