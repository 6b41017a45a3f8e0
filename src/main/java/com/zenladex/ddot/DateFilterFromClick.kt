/*
 * Opens the first date picker of the custom range flow, seeded with the current start date, with
 * CustomRangeFromPicked as its callback.
 */
package com.zenladex.ddot

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.Date

internal class DateFilterFromClick(
    private val context: Context,
    private val customFrom: MutableState<Date>,
    private val customTo: MutableState<Date>,
    private val selectedFilter: MutableState<MedicationsLogsTimeFilter>,
) : () -> Unit {
    override fun invoke() {
        // customTo goes before customFrom here because CustomRangeFromPicked declares them in that
        // order.
        showMedLogsDatePicker(context, customFrom.value, CustomRangeFromPicked(context, customTo, customFrom, selectedFilter))
    }
}
