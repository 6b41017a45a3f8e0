/*
 * Wraps the symptoms overview card in a lazy list row, passing the stats through.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SymptomsOverviewItem(stats: SymptomsDetailStats) {
  SymptomsOverviewCard(stats)
}
