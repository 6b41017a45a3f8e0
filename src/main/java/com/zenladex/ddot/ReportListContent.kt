/*
 * Fills a lazy list with four items in a fixed order: an 8 dp spacer, the tab bar, a 16 dp spacer,
 * then the content for the selected tab. Both item helpers share the same four state holders, so a
 * tab chosen in the bar is read by the content item when it recomposes.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ReportListContent(
    private val selectedTab: MutableState<AIReportTab>,
    private val timelineQuery: MutableState<String>,
    private val timelineFilter: MutableState<String>,
    private val clinicalGrouping: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Both helpers are built once per call, before any item is added, and each item lambda
        // captures one of them.
        val tabBar = TabBarItem(selectedTab)
        val tabContent = TabContentItem(
            selectedTab,
            timelineQuery,
            timelineFilter,
            clinicalGrouping
        )
        lazyListScope.item {
            Spacer(Modifier.height(8.dp))
        }
        lazyListScope.item {
            tabBar(this)
        }
        lazyListScope.item {
            Spacer(Modifier.height(16.dp))
        }
        lazyListScope.item {
            tabContent(this)
        }
    }
}
