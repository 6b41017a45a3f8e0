package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the "Allow access" button.
 */
internal val allowAccessButtonContent: @Composable RowScope.() -> Unit = {
    Text("Allow access")
}
