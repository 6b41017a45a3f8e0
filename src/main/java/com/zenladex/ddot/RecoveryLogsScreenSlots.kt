/*
 * Supplies item lambdas for the recovery logs list, shaped as LazyItemScope receivers so they can
 * be passed straight to lazy list item builders.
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

internal object RecoveryLogsScreenSlots {
    @PublishedApi
    internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = @Composable { RecoveryEmptyState() }

    @PublishedApi
    internal val allLogsTitleItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // Arguments follow Material3 Text's positional order of text, modifier, color, fontSize,
        // fontStyle and fontWeight; the null keeps the default font style, and inserting a value
        // would shift every later argument.
        Text(
            stringResource(R.string.wellness_logs_all),
            Modifier.padding(horizontal = 18.dp),
            RecoveryPageInk,
            15.sp,
            null,
            FontWeight.Bold
        )
    }
}
