/*
 * Draws one BMI log row by its index. When that row's update action fires, it stores the row's
 * record in shared state as the record to prefill.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BmiRecord

internal class BmiLogsEntryItem(
    private val items: List<BmiRecord>,
    private val prefillRecord: MutableState<BmiRecord?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the caller must take index from
        // this same list.
        val record = items[index]
        BmiLogEntryCard(
            record = record,
            onUpdate = { prefillRecord.value = record },
        )
    }
}
