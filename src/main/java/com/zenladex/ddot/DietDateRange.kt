package com.zenladex.ddot

import java.util.Date

/**
 * Holds a from/to date pair; nothing here checks that from precedes to.
 */
internal data class DietDateRange(
    val from: Date,
    val to: Date
)
