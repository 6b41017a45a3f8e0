/*
 * Holds from and to bounds as Date; nothing checks their order.
 */
package com.zenladex.ddot

import java.util.Date

internal data class ActivityDateRange(
    val from: Date,
    val to: Date,
)
