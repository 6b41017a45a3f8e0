/*
 * Starts the second step of picking a custom date range. The chosen start date is passed to
 * showMedLogsDatePicker, seeded with the current end date, whose callback is a CustomRangeToPicked
 * holding that start.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Date

internal class CustomRangeFromPicked(
    private val context: Context,
    private val customTo: MutableState<Date>,
    private val customFrom: MutableState<Date>,
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
) : (Date) -> Unit {
    override fun invoke(from: Date) {
        // The start date travels inside the callback, so the range is stored only once the end
        // date is chosen.
        showMedLogsDatePicker(context, customTo.value, CustomRangeToPicked(from, customFrom, customTo, selectedFilter))
    }
}
