/*
 * Tabs of the medication logs screen, each with its display label.
 */
package com.zenladex.ddot

internal enum class MedicationsLogsTab(val label: String) {
    Taking("Taking"),
    All("All"),
    Calendar("Calendar"),
}
