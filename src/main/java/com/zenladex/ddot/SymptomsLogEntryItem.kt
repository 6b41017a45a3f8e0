/*
 * Renders one symptom log as a lazy list row, and tapping it stores that record in the shared
 * prefill state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.SymptomsLogEntryItem(
  index: Int,
  items: List<WellnessRecord>,
  prefillRecord: MutableState<WellnessRecord?>,
) {
  // The index must lie in 0 until items.size, or this lookup throws.
  val record = items[index]
  SymptomsLogEntryCard(
    record,
    { prefillRecord.value = record },
  )
}
