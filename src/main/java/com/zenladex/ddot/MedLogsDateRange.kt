/*
 * Holds the from and to Dates of a MedLogs range; the class applies no checks of its own.
 */
package com.zenladex.ddot

import java.util.Date

internal data class MedLogsDateRange(
    val from: Date,
    val to: Date
)
