package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

// Newest first; records without a parsable date sort last.
private class RecordedAtDescendingComparator : Comparator<WellnessRecord> {
    /**
     * Arguments are swapped (o2 before o1) to sort descending; two unparsable records compare
     * equal.
     */
    override fun compare(o1: WellnessRecord, o2: WellnessRecord): Int {
        return compareValues(
            AppDateTime.parseApiUtc(o2.recordedAt)?.time ?: Long.MIN_VALUE,
            AppDateTime.parseApiUtc(o1.recordedAt)?.time ?: Long.MIN_VALUE,
        )
    }
}
