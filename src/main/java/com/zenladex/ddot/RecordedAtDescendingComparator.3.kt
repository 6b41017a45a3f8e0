package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

private class RecordedAtDescendingComparator : Comparator<WellnessRecord> {
    override fun compare(o1: WellnessRecord, o2: WellnessRecord): Int {
        // Operands are swapped so newer records sort first; missing or unparseable times sort
        // last.
        val d1 = AppDateTime.parseApiUtc(o2.recordedAt)?.time ?: Long.MIN_VALUE
        val d2 = AppDateTime.parseApiUtc(o1.recordedAt)?.time ?: Long.MIN_VALUE
        return d1.compareTo(d2)
    }
}
