/*
 * Adds one to a shared Compose int state per call, so readers see a new value each time.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableIntState

internal class IncrementInsulinCardRefresh(
    private val insulinCardRefresh: MutableIntState
): () -> Unit {
    override fun invoke() {
        insulinCardRefresh.intValue = insulinCardRefresh.intValue + 1
    }
}
