/*
 * Renders a lazy-list item showing load-error text in red, taken from a shared MutableState so
 * that a new message recomposes it.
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

private class MoodErrorItem(
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The current value may be null; it is passed with a string resource id to
        // localizeWellnessLoadError, which produces the text shown.
        Text(
            text = localizeWellnessLoadError(errorMessage.value, R.string.wellness_mood_error_load),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = Color(0xFFD13B2C),
        )
    }
}
