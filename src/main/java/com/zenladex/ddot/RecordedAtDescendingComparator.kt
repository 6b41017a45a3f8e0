package com.zenladex.ddot

import com.zenladex.ddot.api.models.BpRecord

// Newest first; records whose date can't be parsed sort last.
private class RecordedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ta = AppDateTime.parseApiUtc((a as BpRecord).recordedAt)?.time ?: Long.MIN_VALUE
        val tb = AppDateTime.parseApiUtc((b as BpRecord).recordedAt)?.time ?: Long.MIN_VALUE
        // Arguments are swapped so larger timestamps sort first, and Long.MIN_VALUE puts
        // unparsable dates last.
        return compareValues(tb, ta)
    }
}
