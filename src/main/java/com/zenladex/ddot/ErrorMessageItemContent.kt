/*
 * Lazy-list item content that shows the current error from errorMessageDelegate as padded, colored
 * text.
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

internal class ErrorMessageItemContent(
    val errorMessageDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading errorMessageDelegate.value here recomposes this text whenever the state changes,
        // and the possibly null message goes to localizeWellnessLoadError along with
        // R.string.wellness_bp_error_load.
        Text(
            text = localizeWellnessLoadError(
                errorMessageDelegate.value,
                R.string.wellness_bp_error_load,
            ),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = Color(0xFFD13B2C),
        )
    }
}
