/*
 * Sorts insulin logs newest first by parsed injection time; a log whose time parses to null gets
 * Long.MIN_VALUE and sorts last.
 */
package com.zenladex.ddot.api

import com.zenladex.ddot.AppDateTime
import com.zenladex.ddot.api.models.InsulinLog
import kotlin.comparisons.compareValues

class InsulinLogDescendingComparator : Comparator<InsulinLog> {
    override fun compare(a: InsulinLog, b: InsulinLog): Int =
        compareValues(
            AppDateTime.parseApiUtc(b.injectedAt)?.time ?: Long.MIN_VALUE,
            AppDateTime.parseApiUtc(a.injectedAt)?.time ?: Long.MIN_VALUE,
        )
}
