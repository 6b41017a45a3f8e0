/*
 * Diet log time filters, each paired with a display label.
 */
package com.zenladex.ddot

internal enum class DietLogsTimeFilter(val label: String) {
    Today("Today"),
    Days14("14D"),
    Days30("30D"),
    Custom("Custom")
}
