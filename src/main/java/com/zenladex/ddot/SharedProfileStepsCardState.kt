/*
 * Display-ready strings and trend values for a shared step card, with placeholder defaults when
 * nothing is shared.
 */
package com.zenladex.ddot

internal data class SharedProfileStepsCardState(
    val lastSynced: String = "No step data shared",
    val todaySteps: String = "--",
    val weekSteps: String = "--",
    val monthSteps: String = "--",
    val trendValues: List<Float> = emptyList(),
    val sourceLabel: String = "Shared via D Dot",
)
