/*
 * Draws the report tab bar inside a lazy list item, passing it the current tab and a callback that
 * writes a new tab back.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TabBarItem(
    private val selectedTab: MutableState<AIReportTab>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // remember keeps one SelectTabAction for this composition instead of building a new one on
        // every recomposition.
        AIReportTabBar(
            selectedTab.value,
            remember { SelectTabAction(selectedTab) }
        )
    }
}
