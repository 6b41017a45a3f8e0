/*
 * Turns the selected-tab state into a callback that stores whichever tab it receives.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SelectTabAction(
    private val selectedTab: MutableState<AIReportTab>
) : (AIReportTab) -> Unit {
    override fun invoke(it: AIReportTab) {
        selectedTab.value = it
    }
}
