/*
 * Holds the insulin dashboard's display values and derives a log subtitle, a caution flag and an
 * optional header badge from them; the defaults (zero counts, dash placeholders, no recent log)
 * stand for an empty history.
 */
package com.zenladex.ddot

data class InsulinDashboardState(
    val logCount24h: Int = 0,
    val logCount7d: Int = 0,
    val todayUnits: Int = 0,
    val latestName: String = "—",
    val latestType: String = "—",
    val latestDoseText: String = "—",
    val latestTimeText: String = "—",
    val averageDoseText: String = "—",
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log insulin",
    val actionTitle: String = "Log insulin"
) {
    val logSubtitle: String
        get() = when (logCount24h) {
            0 -> "No logs in the last 24 hours"
            1 -> "1 log in the last 24 hours"
            else -> "$logCount24h logs in the last 24 hours"
        }

    /**
     * Compares against the exact titles returned by insulinStatusTitle, so changing either wording
     * silently turns this flag off.
     */
    val isCautionStatus: Boolean
        get() = statusTitle == "High today" || statusTitle == "No dose today"

    /** The log screen's header badge: the status once a log exists, none before. */
    val statusBadgeTitle: String?
        get() = statusTitle.takeIf { hasRecentLog }
}
