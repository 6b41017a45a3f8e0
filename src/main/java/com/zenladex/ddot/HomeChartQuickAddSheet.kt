/*
 * Renders a full-width sheet with a fixed header, whose action button calls onDismiss, above a
 * scrolling column of quick-add section cards. The sections come from buildQuickAddSections, which
 * is given the profile's isFemale flag and the caller's onSelect, so taps on the cards are passed
 * to onSelect.
 */
package com.zenladex.ddot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private val ChartQuickAddBackground = Color(0xFFF2F5FA)

@Composable
fun HomeChartQuickAddSheet(
    onDismiss: () -> Unit,
    onSelect: (QuickAddAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val isFemale = rememberProfileHeadline().isFemale
    // Menstrual entries are included only when the profile headline reports isFemale, so the
    // section list follows that flag.
    val sections = buildQuickAddSections(includeMenstrual = isFemale, onSelect = onSelect)
    val bg = ChartQuickAddBackground

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .padding(bottom = 28.dp),
    ) {
        IosSheetHeader(
            title = stringResource(R.string.home_chart_add),
            actionLabel = stringResource(R.string.home_chart_close),
            onAction = onDismiss,
        )
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            sections.forEach { section -> QuickAddSectionCard(section) }
        }
    }
}
