package com.zenladex.ddot

/** Symptom summary for the dashboard, with peak severity and symptom presence derived from its fields. */
data class SymptomsDashboardState(
    val logCountSubtitle: String = "No logs in the last 24 hours",
    val timeText: String = "—",
    val headache: Boolean? = null,
    val fatigue: Boolean? = null,
    val headacheSeverity: Int? = null,
    val fatigueSeverity: Int? = null,
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log symptoms",
    val actionTitle: String = "Log symptoms",
) {
    /**
     * Missing severities count as 0, so the peak is 0 when neither is set.
     */
    val peakSeverity: Int
        get() = maxOf(headacheSeverity ?: 0, fatigueSeverity ?: 0)

    /**
     * Null means not reported and is treated like false.
     */
    val hasAnySymptom: Boolean
        get() = headache == true || fatigue == true
}
