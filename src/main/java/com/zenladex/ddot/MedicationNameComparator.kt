/*
 * Sorts medications by name, ignoring case.
 */
package com.zenladex.ddot

import com.zenladex.ddot.api.models.MedicationDto

import java.util.Locale

import kotlin.comparisons.compareValues

/** Orders [MedicationDto]s by name, lowercased with [Locale.US]. */
internal class MedicationNameComparator : Comparator<MedicationDto> {
  /**
   * Lowercasing with a fixed locale keeps the order the same whatever the device language.
   */
  override fun compare(a: MedicationDto, b: MedicationDto): Int = compareValues(
    a.name.lowercase(Locale.US),
    b.name.lowercase(Locale.US),
  )
}
