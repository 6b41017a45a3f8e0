package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.SymptomsOverviewItem(stats: SymptomsDetailStats) {
  // Wraps the card so it can be emitted as a lazy list item.
  SymptomsOverviewCard(stats)
}
