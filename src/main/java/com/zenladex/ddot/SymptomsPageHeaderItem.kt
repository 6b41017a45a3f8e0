/*
 * Builds the symptoms page header row from the record count, the last-24-hours figure and the
 * dashboard status title.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.WellnessRecord

@Composable
internal fun LazyItemScope.SymptomsPageHeaderItem(
  stats: SymptomsDetailStats,
  latestData: SymptomsDashboardState?,
  records: MutableState<List<WellnessRecord>>,
) {
  SymptomsPageHeader(
    records.value.size,
    stats.last24Hours,
    latestData?.statusTitle,
  )
}
