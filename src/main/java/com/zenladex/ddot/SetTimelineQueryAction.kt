/*
 * Turns the timeline query state into a string callback that overwrites its value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState

internal class SetTimelineQueryAction(
    private val timelineQuery: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        timelineQuery.value = it
    }
}
