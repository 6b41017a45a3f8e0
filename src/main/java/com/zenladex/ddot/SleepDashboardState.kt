/*
 * Holds the display-ready text and numbers for the sleep dashboard; every field defaults to a dash
 * placeholder or a "Log sleep" prompt, so an empty state renders without any log.
 */
package com.zenladex.ddot

data class SleepDashboardState(
    val logCountSubtitle: String = "No logs in the last 24 hours",
    val bedTime: String = "—",
    val wakeTime: String = "—",
    val bedCaption: String = "Last night",
    val wakeCaption: String = "This morning",
    val timeAsleep: String = "—",
    val durationMinutes: Int = 0,
    val qualityScore: String = "—",
    val qualityLabel: String = "—",
    val sleepQuality: Int? = null,
    val nightWakeupsText: String = "— times",
    val nightWakeupsCount: Int = 0,
    val stages: List<SleepDashboardStageUi> = emptyList(),
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log sleep",
    val actionTitle: String = "Log sleep"
) {
    /**
     * Percent of the stage whose id is "deep", or 0 when stages is empty or has no such stage.
     */
    val deepPercent: Int get() = stages.firstOrNull { it.id == "deep" }?.percent ?: 0
}
