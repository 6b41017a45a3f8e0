/*
 * Maps a lazy list position to the content type of the record at that position.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.WellnessRecord

internal class SymptomsLogsContentTypeLookup(
  private val contentType: (WellnessRecord) -> Any?,
  private val items: List<WellnessRecord>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
