/*
 * Holds the display values for the urine dashboard, and its defaults describe the state with no
 * recent log.
 */
package com.zenladex.ddot

/**
 * Text fields default to placeholder strings, the optional keys and painLevel to null,
 * frequencyCount to 0 and hasRecentLog to false.
 */
data class UrineDashboardState(
    val logCountSubtitle: String = "No logs in the last 24 hours",
    val timeText: String = "—",
    val smellName: String = "—",
    val smellKey: String? = null,
    val urgencyName: String = "—",
    val urgencyKey: String? = null,
    val frequencyText: String = "—",
    val frequencyCount: Int = 0,
    val colorName: String = "—",
    val colorKey: String? = null,
    val painLevel: Int? = null,
    val notesText: String = "No notes added",
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log urine",
    val actionTitle: String = "Log urine"
)
