/*
 * Shows the shared error message as a padded text row in a lazy list.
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

private class InsulinLogErrorItem(
    private val errorMessage: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The MutableState itself is held and read here during composition, so a later write to it
        // recomposes this row with the new text.
        Text(
            text = errorMessage.value.orEmpty(),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = Color(0xFFD13B2C),
        )
    }
}
