/*
 * Emits the BMI logs screen's lazy list rows in a fixed order: header, an optional error row,
 * latest reading, scale and averages, then either an empty-state slot or a titled run of records,
 * and finally the update row. Every input is read when invoke runs, so each call builds the rows
 * from the current state values. The entry rows and the update row receive the mutable states they
 * write back to.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenladex.ddot.api.models.BmiRecord

// Builds the lazy list content of the BMI logs screen.
internal class BmiLogsScreenLazyContent(
    private val latest: BmiRecord?,
    private val genderLabelState: MutableState<String?>,
    private val ageYearsState: MutableIntState,
    private val recordsState: MutableState<List<BmiRecord>>,
    private val errorMessageState: MutableState<String?>,
    private val stats: BmiDetailStats,
    private val prefillRecordState: MutableState<BmiRecord?>,
    private val showCreateSheetState: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyListScope: LazyListScope) {
    lazyListScope.item("header", null) {
        BmiLogsHeaderItem(latest, genderLabelState, ageYearsState, recordsState)(this) }
    // The error row exists only while a message is set, so clearing the state removes it.
    if (errorMessageState.value != null) {
      lazyListScope.item("error", null) {
          BmiLogsErrorItem(errorMessageState)(this) }
    }
    lazyListScope.item("latest", null) {
        BmiLogsLatestItem(latest)(this) }
    lazyListScope.item("scale", null) {
        BmiLogsScaleItem(latest)(this) }
    lazyListScope.item("averages", null) {
        BmiLogsAveragesItem(stats)(this) }
    // The list is read once so that the count, keys, content types and rows all use the same list.
    val records = recordsState.value
    if (records.isEmpty()) {
      lazyListScope.item("empty", null, BmiLogsScreenSlots.emptyStateItem)
    } else {
      lazyListScope.item("all_title", null, BmiLogsScreenSlots.allLogsTitleItem)
      // One row per record, read from this snapshot of the list and keyed by record id.
      lazyListScope.items(records.size, BmiRecordIdKey.let{ BmiLogsKeyLookup(it, records) },
          BmiLogsContentTypeLookup(BmiLogsNullContentType, records)) {
          BmiLogsEntryItem(records, prefillRecordState)(this, it) }
    }
    lazyListScope.item("update", null) {
        BmiLogsUpdateItem(showCreateSheetState)(this) }
  }
}
