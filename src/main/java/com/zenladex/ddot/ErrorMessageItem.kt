/*
 * Shows the shared error message as a red, padded lazy-list item.
 */
package com.zenladex.ddot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ErrorMessageItem(errorMessage: MutableState<String?>) {
    // A null message shows an empty string, so the item keeps its padding even when there is no
    // error.
    Text(
        errorMessage.value ?: "",
        Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = Color(0xFFD13B2C)
    )
}
