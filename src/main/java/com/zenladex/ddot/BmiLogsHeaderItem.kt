/*
 * Builds the page header row from the latest record fixed at construction and from shared gender,
 * age and record-list state read at composition time.
 */
package com.zenladex.ddot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenladex.ddot.api.models.BmiRecord

internal class BmiLogsHeaderItem(
    private val latest: BmiRecord?,
    private val genderLabel: MutableState<String?>,
    private val ageYears: MutableIntState,
    private val records: MutableState<List<BmiRecord>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // totalCount follows the current size of records.value, while latest stays whatever was
        // passed in.
        BmiPageHeader(
            genderLabel = genderLabel.value,
            ageYears = ageYears.intValue,
            totalCount = records.value.size,
            latest = latest,
        )
    }
}
