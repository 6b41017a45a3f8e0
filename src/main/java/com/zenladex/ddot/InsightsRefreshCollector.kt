/*
 * Collects a flow of Unit signals and adds one to a shared Compose int state for every emitted
 * item, so each signal becomes a new value.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class InsightsRefreshCollector(
    private val insightsRefresh: MutableIntState
): FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        insightsRefresh.intValue = insightsRefresh.intValue + 1
    }
}
