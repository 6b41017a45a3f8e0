package com.zenladex.ddot

import java.util.Calendar
import java.util.Date

/**
 * Holds a from/to date pair; nothing here checks that from precedes to.
 */
internal data class DietDateRange(
    val from: Date,
    val to: Date
)

/**
 * Today covers the current day; the rolling filters end at today 23:59:59 and start 13 or 29 days
 * before today's midnight. Custom spans its two picked days in either order, and without picked
 * days the last 14 days.
 */
internal fun dietActiveDateRange(filter: DietLogsTimeFilter, customFrom: Date?, customTo: Date?, now: Date = Date()): DietDateRange {
    if (filter == DietLogsTimeFilter.Custom && customFrom != null && customTo != null) {
        return DietDateRange(dayStart(minOf(customFrom, customTo), 0), Date(dayStart(maxOf(customFrom, customTo), 1).time - 1000))
    }
    val days = when (filter) {
        DietLogsTimeFilter.Today -> 0
        DietLogsTimeFilter.Days30 -> 29
        else -> 13
    }
    return DietDateRange(dayStart(now, -days), Date(dayStart(now, 1).time - 1000))
}

/** Local midnight of the given day, moved by [addDays]. */
internal fun dayStart(date: Date, addDays: Int): Date = Calendar.getInstance().apply {
    time = date
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    add(Calendar.DAY_OF_YEAR, addDays)
}.time
