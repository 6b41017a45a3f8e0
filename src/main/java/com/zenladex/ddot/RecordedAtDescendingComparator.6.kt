package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

private class RecordedAtDescendingComparator : Comparator<WellnessRecord> {
  override fun compare(
    a: WellnessRecord,
    b: WellnessRecord,
  ): Int {
    // Timestamps that fail to parse become Long.MIN_VALUE and sort last; comparing b before a puts
    // the newest first.
    val aTime = AppDateTime.parseApiUtc(a.recordedAt)?.time ?: Long.MIN_VALUE
    val bTime = AppDateTime.parseApiUtc(b.recordedAt)?.time ?: Long.MIN_VALUE
    return compareValues(bTime, aTime)
  }
}
