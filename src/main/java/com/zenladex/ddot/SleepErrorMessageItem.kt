/*
 * A lazy-list item that shows the current load-error message as one padded red line of text.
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
internal fun LazyItemScope.SleepErrorMessageItem(
    errorMessage: MutableState<String?>,
) {
    // Reading the state during composition makes this item recompose when the message changes; the
    // value, possibly null, goes to localizeWellnessLoadError with a fallback string resource.
    val line = errorMessage.value
    Text(
        text = localizeWellnessLoadError(line, R.string.wellness_sleep_error_load),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
        color = Color(0xFFD13B2C),
    )
}
