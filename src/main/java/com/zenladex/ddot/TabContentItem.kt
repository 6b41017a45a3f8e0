/*
 * Picks the report section to compose from the selected tab. Because it reads the current tab
 * value, a tab change recomposes this item with a different section. The timeline and clinical
 * data sections receive their current state values plus remembered setter callbacks, so edits flow
 * back into the shared state holders.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TabContentItem(
    private val selectedTab: MutableState<AIReportTab>,
    private val timelineQuery: MutableState<String>,
    private val timelineFilter: MutableState<String>,
    private val clinicalGrouping: MutableState<String>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        // Shows the section that belongs to the selected tab
        when (selectedTab.value) {
            AIReportTab.Overview -> AIReportOverviewSection()
            AIReportTab.Summary -> AIReportSummarySection()
            AIReportTab.Timeline -> AIReportTimelineSection(
                timelineQuery.value,
                remember { SetTimelineQueryAction(timelineQuery) },
                timelineFilter.value,
                remember { SetTimelineFilterAction(timelineFilter) }
            )
            AIReportTab.ClinicalData -> AIReportClinicalDataSection(
                clinicalGrouping.value,
                remember { SetClinicalGroupingAction(clinicalGrouping) }
            )
            AIReportTab.MissingInfo -> AIReportMissingInfoSection()
            AIReportTab.Notes -> AIReportNotesSection()
            else -> {}
        }
    }
}
