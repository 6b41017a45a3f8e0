/*
 * Step totals for today, the week and the month, with source and last-synced labels, all
 * defaulting to zero or "Health Connect".
 */
package com.zenladex.ddot

data class StepsSyncSummary(
    val todaySteps: Int = 0,
    val weekSteps: Int = 0,
    val monthSteps: Int = 0,
    val sourceLabel: String = "Health Connect",
    val lastSyncedLabel: String = "Health Connect",
)
