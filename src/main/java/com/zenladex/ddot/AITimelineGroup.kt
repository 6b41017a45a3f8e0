/*
 * Groups timeline events under one date label, kept as text.
 */
package com.zenladex.ddot

internal data class AITimelineGroup(
    val date: String,
    val events: List<AITimelineEvent>
)
