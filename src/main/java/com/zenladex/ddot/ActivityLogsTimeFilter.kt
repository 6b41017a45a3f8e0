/*
 * Lists the time-range choices for activity logs, each with a short display label.
 */
package com.zenladex.ddot

enum class ActivityLogsTimeFilter(val label: String) {
    Days14("14D"),
    Days30("30D"),
    Custom("Custom")
}
