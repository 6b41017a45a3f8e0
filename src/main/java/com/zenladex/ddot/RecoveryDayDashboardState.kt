/*
 * Holds today's recovery figures for the dashboard, with placeholder texts as defaults.
 */
package com.zenladex.ddot

/** Today's recovery snapshot. */
data class RecoveryDayDashboardState(
    val logCount24h: Int = 0,
    val praiseTitle: String = "Log your day",
    val timeText: String = "—",
    val workHours: Int = 0,
    val sittingHours: Int = 0,
    val waterLiters: Double = 0.0,
    val waterGoalLiters: Double = 4.0,
    val mentalScore: Int = 0,
    val actionTitle: String = "Log recovery",
) {
    /**
     * True if any count or measure is positive; the all-zero default reports false, and
     * waterGoalLiters never affects it.
     */
    val hasLog: Boolean
        get() = logCount24h > 0 ||
            workHours > 0 ||
            sittingHours > 0 ||
            waterLiters > 0 ||
            mentalScore > 0
}
