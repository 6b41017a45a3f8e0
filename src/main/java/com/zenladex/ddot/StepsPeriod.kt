/*
 * The step periods a user can pick, each with its display label.
 */
package com.zenladex.ddot

enum class StepsPeriod(val label: String) {
    Today("Today"),
    Week("Week"),
    Month("Month"),
}
