/*
 * Comparators that put BpRecord, BmiRecord and WellnessRecord values newest first by parsing
 * recordedAt with AppDateTime.parseApiUtc. A failed parse becomes Long.MIN_VALUE, so two
 * unparseable records compare equal.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.BmiRecord
import com.zenladex.ddot.api.models.BpRecord
import com.zenladex.ddot.api.models.WellnessRecord

// Newest first; records whose date can't be parsed sort last.
internal class RecordedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // T must be BpRecord, or the cast throws. For a at 100 ms and b at 200 ms,
        // compareValues(200, 100) is positive, so b comes first.
        val ta = AppDateTime.parseApiUtc((a as BpRecord).recordedAt)?.time ?: Long.MIN_VALUE
        val tb = AppDateTime.parseApiUtc((b as BpRecord).recordedAt)?.time ?: Long.MIN_VALUE
        return compareValues(tb, ta)
    }
}

/** Newest BMI entries first (parsed timestamp; invalid times treated as oldest). */
internal class BmiRecordedAtDescendingComparator : Comparator<BmiRecord> {
    override fun compare(o1: BmiRecord, o2: BmiRecord): Int {
        val t1 = AppDateTime.parseApiUtc(o1.recordedAt)?.time ?: Long.MIN_VALUE
        val t2 = AppDateTime.parseApiUtc(o2.recordedAt)?.time ?: Long.MIN_VALUE
        return compareValues(t2, t1)
    }
}

private class WellnessRecordedAtDescendingComparator : Comparator<WellnessRecord> {
    override fun compare(o1: WellnessRecord, o2: WellnessRecord): Int {
        // The arguments are swapped here, with d1 taken from o2, so an ascending compareTo still
        // gives newest first.
        val d1 = AppDateTime.parseApiUtc(o2.recordedAt)?.time ?: Long.MIN_VALUE
        val d2 = AppDateTime.parseApiUtc(o1.recordedAt)?.time ?: Long.MIN_VALUE
        return d1.compareTo(d2)
    }
}
