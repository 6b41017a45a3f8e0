package com.zenladex.ddot.home.tips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Non-capturing composable lambdas used by the tips list bottom sheet.
object TipsListBottomSheetSlots {

    // Label of the "Done" text button.
    internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    // Header item shown above the full list of tips.
    internal val allTipsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "ALL TIPS",
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp
        )
    }
}
