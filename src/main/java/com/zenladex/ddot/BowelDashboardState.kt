/*
 * Immutable snapshot of the bowel dashboard's display text and flags. Its defaults describe the
 * case with no recent movement: dash placeholders, null keys, zero pain and hasRecentLog false.
 */
package com.zenladex.ddot

data class BowelDashboardState(
    val logCountSubtitle: String = "No movements in the last 24 hours",
    val timeText: String = "—",
    val consistencyName: String = "—",
    val consistencyKey: String? = null,
    val urgencyName: String = "—",
    val urgencyKey: String? = null,
    val colorName: String = "—",
    val colorKey: String? = null,
    val colorStatus: String = "—",
    val painLevel: Int = 0,
    val overallStatus: String = "—",
    val hasRecentLog: Boolean = false,
    val statusTitle: String = "Log stool",
    val actionTitle: String = "Log stool",
)
