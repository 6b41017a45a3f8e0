package com.zenladex.ddot

/** Time-range chips for medication log filters. */
internal enum class MedicationsLogsTimeFilter(val label: String) {
    /**
     * Labels are chip text; Custom carries no fixed day count.
     */
    Days14("14D"),
    Days30("30D"),
    Custom("Custom"),
}
