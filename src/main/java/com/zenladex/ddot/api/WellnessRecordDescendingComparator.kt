/*
 * Sorts wellness records newest first by parsed recordedAt time; a record whose time parses to
 * null gets Long.MIN_VALUE and sorts last.
 */
package com.zenladex.ddot.api

import com.zenladex.ddot.AppDateTime
import com.zenladex.ddot.api.models.WellnessRecord
import kotlin.comparisons.compareValues

class WellnessRecordDescendingComparator : Comparator<WellnessRecord> {
    override fun compare(a: WellnessRecord, b: WellnessRecord): Int =
        compareValues(
            AppDateTime.parseApiUtc(b.recordedAt)?.time ?: Long.MIN_VALUE,
            AppDateTime.parseApiUtc(a.recordedAt)?.time ?: Long.MIN_VALUE,
        )
}
