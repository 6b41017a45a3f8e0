/*
 * Shows the symptoms load error as a padded, colored text row in a lazy list, taking the message
 * from shared state.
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
internal fun LazyItemScope.SymptomsErrorItem(errorMessage: MutableState<String?>) {
  // Reading errorMessage.value here makes this row recompose whenever the shared message changes.
  Text(
    text = localizeWellnessLoadError(errorMessage.value, R.string.wellness_symptoms_error_load),
    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
    color = Color(0xFFD13B2C),
  )
}
