/*
 * Finishes a custom range: it writes both bounds and switches the time filter to Custom once the
 * end date is chosen.
 */
package com.zenladex.ddot

import androidx.compose.runtime.MutableState
import java.util.Date

internal class CustomRangeToPicked(
    private val from: Date,
    private val customFrom: MutableState<Date>,
    private val customTo: MutableState<Date>,
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
) : (Date) -> Unit {
    override fun invoke(to: Date) {
        // min/max order the bounds whichever way they were picked, so a start of the 10th and end
        // of the 5th become 5th–10th.
        customFrom.value = minOf(from, to); customTo.value = maxOf(from, to); selectedFilter.value = MedicationsLogsTimeFilter.Custom
    }
}
