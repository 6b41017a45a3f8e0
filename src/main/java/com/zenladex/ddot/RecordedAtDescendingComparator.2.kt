package com.zenladex.ddot

import com.zenladex.ddot.api.models.BmiRecord

/** Newest BMI entries first (parsed timestamp; invalid times treated as oldest). */
private class RecordedAtDescendingComparator : Comparator<BmiRecord> {
    override fun compare(o1: BmiRecord, o2: BmiRecord): Int {
        val t1 = AppDateTime.parseApiUtc(o1.recordedAt)?.time ?: Long.MIN_VALUE
        val t2 = AppDateTime.parseApiUtc(o2.recordedAt)?.time ?: Long.MIN_VALUE
        // Arguments are swapped so newer times sort first; two unparseable times compare equal.
        return compareValues(t2, t1)
    }
}
