/*
 * Puts the latest check-in card into a lazy list row, passing the record and its optional
 * dashboard state through unchanged.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.SymptomsLatestItem(
  latest: WellnessRecord,
  latestData: SymptomsDashboardState?,
) {
  SymptomsLatestCheckInCard(latest, latestData)
}
