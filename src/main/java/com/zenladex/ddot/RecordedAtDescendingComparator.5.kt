package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

// Newest first; records whose date can't be parsed go last.
private class RecordedAtDescendingComparator : Comparator<WellnessRecord> {
    override fun compare(a: WellnessRecord, b: WellnessRecord): Int {
        val ta = AppDateTime.parseApiUtc(a.recordedAt)?.time ?: Long.MIN_VALUE
        val tb = AppDateTime.parseApiUtc(b.recordedAt)?.time ?: Long.MIN_VALUE
        // Comparing tb to ta rather than ta to tb reverses ascending order; two unparsable dates
        // compare equal.
        return tb.compareTo(ta)
    }
}
