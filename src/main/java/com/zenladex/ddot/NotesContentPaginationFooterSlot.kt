/*
 * Wraps PaginationFooter as a lazy-list item slot that passes both flags through unchanged and
 * stretches the footer to full width.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private fun notesContentPaginationFooterSlot(
    isLoadingMore: Boolean,
    hasMorePages: Boolean
): @Composable LazyItemScope.() -> Unit = {
    PaginationFooter(
        isLoadingMore,
        hasMorePages,
        Modifier.fillMaxWidth()
    )
}
