/*
 * Holds display text and levels for the mood dashboard; the defaults are the empty state, with
 * dash placeholders and a "Log mood" prompt.
 */
package com.zenladex.ddot

data class MoodDashboardState(
    val logCountSubtitle: String = "No logs in the last 24 hours",
    val timeText: String = "—",
    val moodName: String = "—",
    val moodKey: String? = null,
    val stressLevel: Int? = null,
    val energyLevel: Int? = null,
    val cravingsText: String = "None",
    val hasCravings: Boolean = false,
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log mood",
    val actionTitle: String = "Log mood"
)
