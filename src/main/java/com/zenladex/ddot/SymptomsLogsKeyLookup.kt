/*
 * Maps a lazy list position to the key of the record at that position.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class SymptomsLogsKeyLookup(
  private val key: (WellnessRecord) -> Any,
  private val items: List<WellnessRecord>,
) : (Int) -> Any {
  override fun invoke(p1: Int): Any = key(items[p1])
}
