package com.zenladex.ddot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the "Manage access" outlined button.
 */
internal val manageAccessButtonContent: @Composable RowScope.() -> Unit = {
    Text("Manage access")
}
