/*
 * Builds the rows of a lazy list for the blood pressure logs screen. The class is a function
 * object: it is called with a LazyListScope and adds a header, an optional error row,
 * latest/trend/averages rows when a latest record exists, then either an empty message or a title
 * plus one row per record, and finally a create button. The state values are read at the moment of
 * the call, so the rows match whatever the states hold then. Record rows take their keys and
 * content from the top-level helpers below.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenladex.ddot.api.models.BpRecord

internal class BloodPressureLogsLazyContent(
    private val latest: BpRecord?,
    private val stats: BpDetailStats,
    private val recordsDelegate: MutableState<List<BpRecord>>,
    private val errorMessageDelegate: MutableState<String?>,
    private val prefillRecordDelegate: MutableState<BpRecord?>,
    private val showCreateSheetDelegate: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "header") {
            PageHeaderItemContent(stats, latest, recordsDelegate)(this)
        }
        // The error row is added only while the message state is non-null.
        if (errorMessageDelegate.value != null) {
            lazyColumn.item(key = "error") {
                ErrorMessageItemContent(errorMessageDelegate)(this)
            }
        }
        // The latest, trend and averages rows are added or skipped together, depending only on
        // whether a latest record was supplied.
        if (latest != null) {
            lazyColumn.item(key = "latest") {
                LatestReadingItemContent(latest)(this)
            }
            lazyColumn.item(key = "trend") {
                TrendItemContent(recordsDelegate)(this)
            }
            lazyColumn.item(key = "averages") {
                AveragesItemContent(stats)(this)
            }
        }
        if (recordsDelegate.value.isEmpty()) {
            lazyColumn.item(key = "empty") {
                EmptyItem()
            }
        } else {
            lazyColumn.item(key = "all_title") {
                AllTitleItem()
            }
            // The list is read once, so the count, keys and row content all use the same list even
            // if the state changes during setup.
            val items = recordsDelegate.value
            lazyColumn.items(
                count = items.size,
                key = recordKey(items),
                itemContent = recordItem(items, prefillRecordDelegate),
            )
        }
        // The create button is always the last row, whether or not any records exist.
        lazyColumn.item(key = "update") {
            CreateButtonItemContent(showCreateSheetDelegate)(this)
        }
    }
}

/**
 * Keys must be unique within a lazy list, so two records with the same id would break the list. A
 * null id throws at the !! operator.
 */
private fun recordKey(items: List<BpRecord>): (Int) -> Any = { index -> RecordIdGetter(items[index])!! }

/**
 * Wraps PrefillItemContent so each row gets the full list and its own index, plus the prefill
 * state that it may write.
 */
private fun recordItem(
    items: List<BpRecord>,
    prefillRecord: MutableState<BpRecord?>,
): @Composable LazyItemScope.(Int) -> Unit = { index -> PrefillItemContent(items, prefillRecord)(this, index) }

@Composable
private fun LazyItemScope.EmptyItem() {
    Text(
        text = stringResource(R.string.wellness_bp_empty_body),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = BpPageMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun LazyItemScope.AllTitleItem() = AllLogsTitle(BpPageInk)
