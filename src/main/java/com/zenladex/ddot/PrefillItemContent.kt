/*
 * Per-index lazy-list item content that shows items[index] as a BpLogEntryCard, whose callback
 * stores that record in prefillRecordDelegate.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BpRecord

internal class PrefillItemContent<T>(
    val items: List<T>,
    val prefillRecordDelegate: MutableState<BpRecord?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Elements must be BpRecord, or this cast throws.
        val record = items[index] as BpRecord
        BpLogEntryCard(
            record,
            { prefillRecordDelegate.value = record },
        )
    }
}
