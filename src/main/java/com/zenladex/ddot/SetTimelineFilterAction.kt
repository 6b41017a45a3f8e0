/*
 * Turns the timeline filter state into a string callback that overwrites its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SetTimelineFilterAction(
    private val timelineFilter: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        timelineFilter.value = it
    }
}
