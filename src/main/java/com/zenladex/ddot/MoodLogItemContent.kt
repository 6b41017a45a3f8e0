/*
 * Shows the WellnessRecord at each lazy-list index as a MoodLogEntryCard whose edit action stores
 * that record in the shared prefillRecord state.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenladex.ddot.api.models.WellnessRecord

internal class MoodLogItemContent(private val items: List<WellnessRecord>, private val prefillRecord: MutableState<WellnessRecord?>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Keyed on item, so the callback survives recomposition and is rebuilt only when the
        // record at this index changes.
        val onEdit = remember(item) {
            { prefillRecord.value = item }
        }
        MoodLogEntryCard(
            record = item,
            onEdit = onEdit,
        )
    }
}
