package com.zenladex.ddot

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Declared by hand under the name that ContactsPageContentLazyColumn reads.
internal object ContactsPageScreenSlots {
    /** The gap after the last contact, so it scrolls clear of the screen's bottom edge. */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}
