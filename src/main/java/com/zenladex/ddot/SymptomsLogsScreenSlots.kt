/*
 * Supplies lazy-list item content for the symptoms logs screen: an empty-state item that delegates
 * to SymptomsEmptyState, and a heading for the full log list. The LazyItemScope receivers mean
 * these lambdas are meant to be passed as item content inside a lazy list.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object SymptomsLogsScreenSlots {

    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        SymptomsEmptyState()
    }

    /**
     * Only horizontal padding is applied, so vertical spacing around the heading comes from the
     * list.
     */
    @Suppress("FunctionName")
    internal val allLogsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.wellness_logs_all),
            color = SymptomsPageInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 18.dp)
        )
    }
}
