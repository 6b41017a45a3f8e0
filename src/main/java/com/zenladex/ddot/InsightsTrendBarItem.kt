/*
 * One day's bar: its start in milliseconds, a value, a label and three flags.
 */
package com.zenladex.ddot

internal data class InsightsTrendBarItem(
    val dayStartMillis: Long,
    val value: Float,
    val hasData: Boolean,
    val isGood: Boolean,
    val label: String,
    val isToday: Boolean
)
